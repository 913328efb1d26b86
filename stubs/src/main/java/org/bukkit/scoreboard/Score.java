// Stand-in for Bukkit's Score: one entry's score on an objective (Paper's resetScore included).
package org.bukkit.scoreboard;

public interface Score {
    void setScore(int score);

    void resetScore();
}
