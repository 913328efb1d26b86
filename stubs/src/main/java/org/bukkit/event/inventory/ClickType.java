// Stand-in for Bukkit's ClickType: the mouse and key combination of an inventory click.
package org.bukkit.event.inventory;

public enum ClickType {
    /**
     * Only four click types here; Bukkit's ClickType also has middle, number-key, drop and other
     * clicks.
     */
    LEFT, SHIFT_LEFT, RIGHT, SHIFT_RIGHT;

    public boolean isRightClick() {
        return this == RIGHT || this == SHIFT_RIGHT;
    }

    public boolean isShiftClick() {
        return this == SHIFT_LEFT || this == SHIFT_RIGHT;
    }
}
