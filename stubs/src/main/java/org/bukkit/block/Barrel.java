// Stand-in for Bukkit's Barrel block state.
package org.bukkit.block;

public interface Barrel extends Container {
}
