// Stand-in for Bukkit's Sign block state: text on a front and a back side.
package org.bukkit.block;

import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;

public interface Sign extends TileState {
    SignSide getSide(Side side);
}
