// Stand-in for Bukkit's FaceAttachable block data: a block fixed to a floor, wall or ceiling (levers, buttons).
package org.bukkit.block.data;

public interface FaceAttachable extends BlockData {
    enum AttachedFace { FLOOR, WALL, CEILING }

    AttachedFace getAttachedFace();
}
