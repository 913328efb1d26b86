// Stand-in for Bukkit's Slab block data: a bottom, top or double slab.
package org.bukkit.block.data.type;

import org.bukkit.block.data.BlockData;

public interface Slab extends BlockData {
}
