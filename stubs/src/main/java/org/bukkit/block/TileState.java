// Stand-in for Bukkit's TileState: the state of a block that keeps content of its own.
package org.bukkit.block;

public interface TileState extends BlockState {
}
