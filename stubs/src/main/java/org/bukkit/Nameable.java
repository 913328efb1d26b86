// Stand-in for Bukkit's Nameable: something that can carry a custom name.
package org.bukkit;

public interface Nameable {
    void setCustomName(String name);
}
