// Stand-in for Bukkit's Hanging: an entity fixed to a block side (item frame, painting).
package org.bukkit.entity;

import org.bukkit.block.BlockFace;

public interface Hanging extends Entity {
    /** The direction the entity faces, away from the block it hangs on. */
    BlockFace getFacing();

    boolean setFacingDirection(BlockFace face, boolean force);
}
