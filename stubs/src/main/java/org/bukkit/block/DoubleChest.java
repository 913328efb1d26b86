// Stand-in for Bukkit's DoubleChest: the holder of a double chest's inventory, made of two chest halves.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class DoubleChest implements InventoryHolder {
    private final Chest left;
    private final Chest right;

    public DoubleChest(Chest left, Chest right) {
        this.left = left;
        this.right = right;
    }

    public InventoryHolder getLeftSide() {
        return left;
    }

    public InventoryHolder getRightSide() {
        return right;
    }

    @Override
    public Inventory getInventory() {
        // Only the left half's block inventory is returned here, while Bukkit returns the combined
        // inventory of both halves.
        return left.getBlockInventory();
    }
}
