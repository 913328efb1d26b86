// Stand-in for Bukkit's Bisected block data: a block with a top and a bottom half.
package org.bukkit.block.data;

public interface Bisected extends BlockData {
    enum Half { TOP, BOTTOM }

    Half getHalf();

    void setHalf(Half half);
}
