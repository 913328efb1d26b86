// Stand-in server's scoreboards: objectives with their scores and display slots, teams with
// their entries (an entry is in at most one team of a board).
package standin;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.ChatColor;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.scoreboard.Team;

/**
 * Each board owns its objectives and teams by name, and components check on every call that they
 * are still registered, so a component that has been unregistered throws IllegalStateException.
 */
public class StandinScoreboard implements Scoreboard {
    final Map<String, Obj> objectives = new LinkedHashMap<>();
    final Map<String, Tm> teams = new LinkedHashMap<>();

    /** The server's scoreboard manager: one main board, and new ones on request. */
    static class Manager implements ScoreboardManager {
        private final StandinScoreboard main = new StandinScoreboard();

        @Override
        public Scoreboard getMainScoreboard() {
            return main;
        }

        @Override
        public Scoreboard getNewScoreboard() {
            return new StandinScoreboard();
        }
    }

    @Override
    public Objective registerNewObjective(String name, Criteria criteria, String displayName) {
        // A null name is not rejected here, unlike Bukkit, which throws IllegalArgumentException
        // for it.
        if (objectives.containsKey(name)) throw new IllegalArgumentException("An objective of name '" + name + "' already exists");
        Obj o = new Obj(name, criteria, displayName);
        objectives.put(name, o);
        return o;
    }

    @Override
    public Objective getObjective(String name) {
        return objectives.get(name);
    }

    @Override
    public Team registerNewTeam(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("Team name '" + name + "' is already in use");
        Tm t = new Tm(name);
        teams.put(name, t);
        return t;
    }

    @Override
    public Team getTeam(String name) {
        return teams.get(name);
    }

    @Override
    public Set<Team> getTeams() {
        return new LinkedHashSet<>(teams.values());
    }

    class Obj implements Objective {
        final String name;
        final Criteria criteria;
        String displayName;
        DisplaySlot slot;
        final Map<String, Integer> scores = new LinkedHashMap<>();

        Obj(String name, Criteria criteria, String displayName) {
            this.name = name;
            this.criteria = criteria;
            this.displayName = displayName;
        }

        void check() {
            if (objectives.get(name) != this) throw new IllegalStateException("Unregistered scoreboard component");
        }

        @Override
        public void setDisplayName(String displayName) {
            check();
            this.displayName = displayName;
        }

        @Override
        public DisplaySlot getDisplaySlot() {
            check();
            return slot;
        }

        @Override
        public void setDisplaySlot(DisplaySlot slot) {
            check();
            if (slot != null) for (Obj o : objectives.values()) if (o.slot == slot) o.slot = null;
            this.slot = slot;
        }

        @Override
        public Score getScore(String entry) {
            check();
            return new Sc(this, entry);
        }

        @Override
        public void unregister() {
            check();
            objectives.remove(name);
        }
    }

    record Sc(Obj objective, String entry) implements Score {
        @Override
        public void setScore(int score) {
            objective.check();
            objective.scores.put(entry, score);
        }

        @Override
        public void resetScore() {
            objective.check();
            objective.scores.remove(entry);
        }
    }

    class Tm implements Team {
        final String name;
        String prefix = "";
        String suffix = "";
        ChatColor color;
        final Set<String> entries = new LinkedHashSet<>();

        Tm(String name) {
            this.name = name;
        }

        void check() {
            if (teams.get(name) != this) throw new IllegalStateException("Unregistered scoreboard component");
        }

        @Override
        public String getName() {
            check();
            return name;
        }

        @Override
        public void setPrefix(String prefix) {
            check();
            // A null prefix becomes an empty string here, whereas Bukkit throws
            // IllegalArgumentException for it; setSuffix below behaves the same way.
            this.prefix = prefix == null ? "" : prefix;
        }

        @Override
        public void setSuffix(String suffix) {
            check();
            this.suffix = suffix == null ? "" : suffix;
        }

        @Override
        public void setColor(ChatColor color) {
            check();
            this.color = color;
        }

        @Override
        public void addEntry(String entry) {
            check();
            for (Tm t : teams.values()) if (t != this) t.entries.remove(entry);
            entries.add(entry);
        }

        @Override
        public boolean removeEntry(String entry) {
            check();
            return entries.remove(entry);
        }

        @Override
        public Set<String> getEntries() {
            check();
            return new LinkedHashSet<>(entries);
        }

        @Override
        public void unregister() {
            check();
            teams.remove(name);
        }
    }
}
