// Stand-in for Bukkit's Container: a block with an inventory (chest, barrel, hopper, furnace...).
package org.bukkit.block;

import org.bukkit.Nameable;
import org.bukkit.inventory.InventoryHolder;

public interface Container extends TileState, InventoryHolder, Nameable {
}
