// Stand-in for Bukkit's Scoreboard: objectives and teams that players are shown.
package org.bukkit.scoreboard;

import java.util.Set;

public interface Scoreboard {
    Objective registerNewObjective(String name, Criteria criteria, String displayName);

    Objective getObjective(String name);

    Team registerNewTeam(String name);

    Team getTeam(String name);

    Set<Team> getTeams();
}
