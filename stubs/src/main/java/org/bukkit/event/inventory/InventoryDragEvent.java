// Stand-in for Bukkit's InventoryDragEvent: the cursor item spread over several slots of a view.
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;

public class InventoryDragEvent extends InventoryInteractEvent {
    /**
     * Unlike Bukkit, carries no dragged slots, new items or cursor.
     */
    public InventoryDragEvent(InventoryView view) {
        super(view);
    }
}
