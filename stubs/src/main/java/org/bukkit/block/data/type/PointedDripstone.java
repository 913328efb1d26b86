// Stand-in for Bukkit's PointedDripstone block data: dripstone pointing up or down.
package org.bukkit.block.data.type;

import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;

public interface PointedDripstone extends BlockData {
    BlockFace getVerticalDirection();
}
