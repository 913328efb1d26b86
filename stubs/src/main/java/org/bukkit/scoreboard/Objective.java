// Stand-in for Bukkit's Objective: a named set of scores, optionally shown in a display slot.
package org.bukkit.scoreboard;

public interface Objective {
    void setDisplayName(String displayName);

    DisplaySlot getDisplaySlot();

    void setDisplaySlot(DisplaySlot slot);

    Score getScore(String entry);

    void unregister();
}
