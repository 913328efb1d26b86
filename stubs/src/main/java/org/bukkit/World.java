// Stand-in for Bukkit's World: one of the server's worlds.
package org.bukkit;

public interface World {
    String getName();
}
