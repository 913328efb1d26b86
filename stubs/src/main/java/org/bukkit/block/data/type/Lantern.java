// Stand-in for Bukkit's Lantern block data: standing or hanging.
package org.bukkit.block.data.type;

import org.bukkit.block.data.BlockData;

public interface Lantern extends BlockData {
    boolean isHanging();
}
