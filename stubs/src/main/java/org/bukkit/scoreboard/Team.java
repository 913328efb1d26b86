// Stand-in for Bukkit's Team: entries (player names) sharing a prefix, suffix and colour.
package org.bukkit.scoreboard;

import java.util.Set;

import org.bukkit.ChatColor;

public interface Team {
    String getName();

    void setPrefix(String prefix);

    void setSuffix(String suffix);

    void setColor(ChatColor color);

    void addEntry(String entry);

    boolean removeEntry(String entry);

    Set<String> getEntries();

    void unregister();
}
