// Stand-in for Bukkit's Criteria: what drives an objective's scores; here the plug-in-set "dummy".
package org.bukkit.scoreboard;

public interface Criteria {
    Criteria DUMMY = () -> "dummy";

    String getName();
}
