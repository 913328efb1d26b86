// Stand-in for Bukkit's Chest block state.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;

public interface Chest extends Container {
    /** The inventory of this chest block alone, also when it is half of a double chest. */
    Inventory getBlockInventory();
}
