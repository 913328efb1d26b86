// Stand-in for Bukkit's sign Side: the front or back of a sign.
package org.bukkit.block.sign;

public enum Side {
    FRONT, BACK
}
