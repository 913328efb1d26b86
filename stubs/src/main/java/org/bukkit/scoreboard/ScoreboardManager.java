// Stand-in for Bukkit's ScoreboardManager: the main scoreboard and new, separate ones.
package org.bukkit.scoreboard;

public interface ScoreboardManager {
    Scoreboard getMainScoreboard();

    Scoreboard getNewScoreboard();
}
