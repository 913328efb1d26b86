// Stand-in for Bukkit's Particle: the particles the plug-in shows.
package org.bukkit;

public enum Particle {
    FLAME, PORTAL, REVERSE_PORTAL
}
