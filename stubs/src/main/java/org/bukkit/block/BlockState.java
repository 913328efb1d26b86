// Stand-in for Bukkit's BlockState: a block's type, data and tile content, taken at one moment.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public interface BlockState {
    Block getBlock();

    World getWorld();

    int getX();

    int getY();

    int getZ();

    Location getLocation();

    Material getType();

    BlockData getBlockData();

    boolean update();

    boolean update(boolean force, boolean applyPhysics);
}
