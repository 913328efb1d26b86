/*
 * The holder is built first, the inventory is created for it, and attach then stores that
 * inventory so getInventory can hand it back. isMenu recognises a menu only by holder type and id,
 * never by title.
 */
package de.pririlor.muteessentials.utils;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Tags an inventory as one of the plug-in's menus, so click and drag handlers can tell it apart
 * from any other inventory with the same title.
 */
public class MenuHolder implements InventoryHolder {

    private final String id;
    /**
     * Stays null until attach is called.
     */
    private Inventory inventory;

    public MenuHolder(String id) {
        this.id = id;
    }

    /** Called with the inventory created for this holder. */
    public void attach(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    /** Whether the inventory (may be null) belongs to a menu with this id. */
    public static boolean isMenu(Inventory inventory, String id) {
        // An inventory with no holder or another holder type fails the instanceof check. The id
        // comparison is case-sensitive.
        return inventory != null && inventory.getHolder() instanceof MenuHolder holder && holder.id.equals(id);
    }
}
