// Stand-in for Bukkit's WorldBorder: the square edge of a world.
package org.bukkit;

public interface WorldBorder {
    double getSize();

    Location getCenter();
}
