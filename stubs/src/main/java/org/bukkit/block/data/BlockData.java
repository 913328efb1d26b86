// Stand-in for Bukkit's BlockData: a block type with its properties, as in "minecraft:chest[facing=north,type=single]".
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData extends Cloneable {
    Material getMaterial();

    String getAsString();

    BlockData clone();
}
