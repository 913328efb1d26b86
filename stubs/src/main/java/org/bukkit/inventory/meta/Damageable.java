// Stand-in for Bukkit's Damageable item meta: the wear of a tool or armour piece.
package org.bukkit.inventory.meta;

public interface Damageable extends ItemMeta {
    void setDamage(int damage);
}
