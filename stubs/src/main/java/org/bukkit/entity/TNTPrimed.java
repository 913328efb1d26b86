// Stand-in for Bukkit's TNTPrimed: lit TNT about to explode.
package org.bukkit.entity;

public interface TNTPrimed extends Entity {
    /** Who lit it, if known. */
    Entity getSource();
}
