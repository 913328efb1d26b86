// Stand-in for Bukkit's ItemFrame: a hanging frame holding one item.
package org.bukkit.entity;

import org.bukkit.Rotation;
import org.bukkit.inventory.ItemStack;

public interface ItemFrame extends Hanging {
    ItemStack getItem();

    void setItem(ItemStack item, boolean playSound);

    Rotation getRotation();

    void setRotation(Rotation rotation);
}
