// Stand-in for Bukkit's TrapDoor block data.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.Directional;

public interface TrapDoor extends Bisected, Directional {
}
