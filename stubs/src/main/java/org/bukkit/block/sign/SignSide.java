// Stand-in for Bukkit's SignSide: one side of a sign, its four lines, text colour and glow.
package org.bukkit.block.sign;

import org.bukkit.DyeColor;

public interface SignSide {
    String getLine(int index);

    void setLine(int index, String line);

    DyeColor getColor();

    void setColor(DyeColor color);

    boolean isGlowingText();

    void setGlowingText(boolean glowing);
}
