/*
 * Gives each player their own Bukkit scoreboard, which carries a sidebar objective and one team
 * per configured rank, and fills each player's tab-list header and footer. A repeating sync task
 * started by start, and reconciled with the config by refresh, redraws every online player's
 * sidebar and tab list. applyScoreboard and removeScoreboard are the per-player join and leave
 * paths. Rank teams are rebuilt from the prefix manager in setupTeams, and applyNametag adds a
 * player to their rank team on every board in playerBoards, so each viewer sees the same prefixes.
 * Sidebar and tab text share buildPlaceholders and replacePlaceholders, which expand the built-in
 * tokens first and pass any remaining ones to PlaceholderAPI when it is enabled.
 */
package de.pririlor.muteessentials.utils;

import de.pririlor.muteessentials.MuteEssentials;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Statistic;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/**
 * Manages sidebar scoreboard and tab list.
 *
 * <p>Sidebar: <code>DUMMY</code> criterion, rows ordered by numeric score.
 * Duplicate sidebar lines are disambiguated with invisible color-code suffixes so
 * identical rows still show as separate rows.</p>
 *
 * <p>Nametags sort by rank priority: each team's name starts with a 4-digit priority
 * weight (higher-priority ranks get smaller numbers, thus sorted first alphabetically).
 * Rank keys that would exceed the 16-char team-name limit are replaced by a short hash.
 * Each player is added to their rank team under both their overhead name and their raw name.</p>
 */
public class ScoreboardManager {

    private final MuteEssentials plugin;
    /**
     * Scheduler id of the refresh task; -1 means no task is running, which start, stop and refresh
     * all test.
     */
    private int taskId = -1;

    /**
     * One board per player UUID, created lazily by getOrCreateBoard and dropped by
     * removeScoreboard; nametag changes are applied to every board in this map.
     */
    private final Map<UUID, Scoreboard> playerBoards = new HashMap<>();
    /** Last computed overhead name used to register into teams, so the old entry can be removed on rank change. */
    private final Map<UUID, String> lastOverheadName = new HashMap<>();
    /** Last rendered sidebar lines per player, so stale rows can be removed. */
    private final Map<UUID, Set<String>> lastSidebarEntries = new HashMap<>();

    private static final DateTimeFormatter TIME_FMT = DateTimeFormatter.ofPattern("HH:mm");
    private static final DateTimeFormatter DATE_FMT = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    public ScoreboardManager(MuteEssentials plugin) {
        this.plugin = plugin;
    }

    // ================================================================
    // Start / Stop
    // ================================================================

    public void start() {
        // Nothing is scheduled when both features are off, so taskId stays -1 and refresh can
        // start the task later.
        boolean sbEnabled  = plugin.getConfig().getBoolean("Scoreboard.Enabled", true);
        boolean tabEnabled = plugin.getConfig().getBoolean("TabList.Enabled", true);
        if (!sbEnabled && !tabEnabled) return;

        // Runs immediately and then every 40 ticks, which is two seconds at 20 ticks per second.
        // The sidebar flag is re-read on each run, while updateTabList checks its own flag.
        taskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, () -> {
            boolean sb = plugin.getConfig().getBoolean("Scoreboard.Enabled", true);
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (sb) updateSidebar(player);
                updateTabList(player);
            }
        }, 0L, 40L);
    }

    public void stop() {
        if (taskId != -1) {
            Bukkit.getScheduler().cancelTask(taskId);
            taskId = -1;
        }
    }

    /**
     * Unregisters only the sidebar objective; boards and teams remain, and the next updateSidebar
     * registers the objective again.
     */
    public void clearSidebars() {
        for (Scoreboard board : playerBoards.values()) {
            Objective obj = board.getObjective("me_sb");
            if (obj != null) obj.unregister();
        }
    }

    public void clearTabLists() {
        for (Player p : Bukkit.getOnlinePlayers()) {
            p.setPlayerListHeaderFooter("", "");
        }
    }

    public void refresh() {
        boolean sbEnabled  = plugin.getConfig().getBoolean("Scoreboard.Enabled", true);
        boolean tabEnabled = plugin.getConfig().getBoolean("TabList.Enabled", true);

        // Starts or stops the task so that it runs exactly when at least one of the two features
        // is enabled.
        if (taskId == -1 && (sbEnabled || tabEnabled)) start();
        else if (taskId != -1 && !sbEnabled && !tabEnabled) stop();

        boolean prefixEnabled = plugin.getConfig().getBoolean("PrefixSystem.Enabled", true);
        // Teams are rebuilt before nametags are applied, because applyAllNametags only adds
        // players to teams that already exist.
        for (Scoreboard board : playerBoards.values()) {
            setupTeams(board);
            if (prefixEnabled) {
                applyAllNametags(board);
            } else {
                // With prefixes off, every team on the board is emptied, whether or not it is a
                // rank team. Iteration runs over a copy of the entries, so removing them cannot
                // disturb the loop.
                for (Team t : board.getTeams()) {
                    for (String e : new HashSet<>(t.getEntries())) t.removeEntry(e);
                }
            }
        }

        boolean sb = plugin.getConfig().getBoolean("Scoreboard.Enabled", true);
        // The objective is removed when the sidebar is disabled; otherwise it stays and is
        // refreshed below.
        if (!sb) clearSidebars();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (sb) updateSidebar(player);
            updateTabList(player);
        }
    }

    // ================================================================
    // Board & team setup
    // ================================================================

    public Scoreboard getOrCreateBoard(Player player) {
        // A new board gets the rank teams and all online players' nametags before it is returned,
        // so its viewer sees everyone's ranks right away.
        Scoreboard board = playerBoards.get(player.getUniqueId());
        if (board == null) {
            board = Bukkit.getScoreboardManager().getNewScoreboard();
            setupTeams(board);
            playerBoards.put(player.getUniqueId(), board);
            player.setScoreboard(board);
            applyAllNametags(board);
        }
        return board;
    }

    public void applyScoreboard(Player player) {
        boolean sbEnabled = plugin.getConfig().getBoolean("Scoreboard.Enabled", true);
        boolean prefixEnabled = plugin.getConfig().getBoolean("PrefixSystem.Enabled", true);

        // A board is needed for either the sidebar or nametags. With both off, the player keeps
        // whatever scoreboard they had and only the tab list is updated.
        if (sbEnabled || prefixEnabled) {
            Scoreboard board = getOrCreateBoard(player);
            player.setScoreboard(board);
            // Adds this player to their rank team on every existing board, including the boards of
            // players who joined earlier.
            applyNametag(player);
            if (sbEnabled) updateSidebar(player);
        }
        updateTabList(player);
    }

    public void removeScoreboard(Player player) {
        // The board is dropped before nametags are removed, so the leaving player's own board is
        // not touched.
        playerBoards.remove(player.getUniqueId());
        lastSidebarEntries.remove(player.getUniqueId());
        removeNametagFromAll(player);
    }

    public void applyNametag(Player player) {
        if (!plugin.getConfig().getBoolean("PrefixSystem.Enabled", true)) return;
        Map.Entry<String, PrefixManager.RankData> entry = plugin.getPrefixManager().getPlayerRankEntry(player);
        if (entry == null) return;

        String teamName = buildTeamName(entry.getKey(), entry.getValue().priority);
        String overhead = plugin.overheadNameOf(player);
        // put returns the overhead name stored by the previous call, or null on the first call for
        // this player.
        String prevOverhead = lastOverheadName.put(player.getUniqueId(), overhead);

        for (Scoreboard board : playerBoards.values()) {
            // The old overhead entry is removed only if it changed and is not the real name,
            // because the real name is added again below.
            if (prevOverhead != null && !prevOverhead.equals(overhead) && !prevOverhead.equals(player.getName())) {
                // Remove the old overhead entry from every team first.
                for (Team t : board.getTeams()) t.removeEntry(prevOverhead);
            }
            // A null team means the rank has no team on this board, so the player is simply not
            // added there.
            Team team = board.getTeam(teamName);
            if (team != null) {
                team.addEntry(overhead);
                team.addEntry(player.getName());
            }
        }
    }

    public void removeNametagFromAll(Player player) {
        // Both the current overhead name and the last recorded one are removed, in case the
        // overhead name changed after it was stored.
        String prev = lastOverheadName.remove(player.getUniqueId());
        for (Scoreboard board : playerBoards.values()) {
            for (Team t : board.getTeams()) {
                t.removeEntry(player.getName());
                t.removeEntry(plugin.overheadNameOf(player));
                if (prev != null) t.removeEntry(prev);
            }
        }
    }

    private void setupTeams(Scoreboard board) {
        Map<String, PrefixManager.RankData> ranks = plugin.getPrefixManager().getRanks();

        Set<String> wanted = new HashSet<>();
        for (Map.Entry<String, PrefixManager.RankData> e : ranks.entrySet()) {
            wanted.add(buildTeamName(e.getKey(), e.getValue().priority));
        }

        // Unregister rank teams that no longer match any configured rank
        for (Team stale : new ArrayList<>(board.getTeams())) {
            // Only names that start with four digits and an underscore, the form buildTeamName
            // produces, are removed; other teams on the board are left in place.
            if (!wanted.contains(stale.getName()) && stale.getName().matches("\\d{4}_.*")) {
                stale.unregister();
            }
        }

        for (Map.Entry<String, PrefixManager.RankData> e : ranks.entrySet()) {
            String key      = e.getKey();
            String teamName = buildTeamName(key, e.getValue().priority);
            Team team = board.getTeam(teamName);
            // Existing teams are reused and updated in place, so their entries survive a reload.
            if (team == null) team = board.registerNewTeam(teamName);

            String rawPrefix = e.getValue().prefix;
            String prefix = rawPrefix.replace("&", "\u00A7");
            // Prefix and suffix are cut to 64 characters after '&' becomes the section sign, so
            // each color code counts as two characters.
            if (prefix.length() > 64) prefix = prefix.substring(0, 64);
            team.setPrefix(prefix);

            String suffix = e.getValue().suffix.replace("&", "\u00A7");
            if (suffix.length() > 64) suffix = suffix.substring(0, 64);
            team.setSuffix(suffix);

            // Nametag color matches the last color code in the prefix.
            ChatColor nameColor = extractLastColor(rawPrefix);
            // Any failure from setColor is swallowed, so one rank cannot stop the remaining teams
            // from being set up.
            try { team.setColor(nameColor); } catch (Throwable ignored) {}
        }
    }

    private void applyAllNametags(Scoreboard board) {
        if (!plugin.getConfig().getBoolean("PrefixSystem.Enabled", true)) return;
        // Does the same as applyNametag for every online player, but without tracking previous
        // overhead names.
        for (Player online : Bukkit.getOnlinePlayers()) {
            Map.Entry<String, PrefixManager.RankData> entry = plugin.getPrefixManager().getPlayerRankEntry(online);
            if (entry == null) continue;
            String teamName = buildTeamName(entry.getKey(), entry.getValue().priority);
            Team team = board.getTeam(teamName);
            if (team != null) {
                team.addEntry(plugin.overheadNameOf(online));
                team.addEntry(online.getName());
            }
        }
    }

    /** Returns the last legacy color code in the string, or WHITE if none found. */
    private ChatColor extractLastColor(String s) {
        // Scans the raw '&' form and skips formatting codes such as &l because isColor is false,
        // so "&c&lAdmin" yields RED. The loop stops one character short, since a trailing '&' has
        // no code letter.
        ChatColor last = ChatColor.WHITE;
        for (int i = 0; i < s.length() - 1; i++) {
            if (s.charAt(i) == '&') {
                ChatColor c = ChatColor.getByChar(s.charAt(i + 1));
                if (c != null && c.isColor()) last = c;
            }
        }
        return last;
    }

    /**
     * Team names are limited to 16 chars. We prefix with a padded rank weight so that
     * higher-priority teams sort earlier alphabetically. Longer rank keys are hashed.
     */
    private String buildTeamName(String rankKey, int priority) {
        // Higher priority -> smaller weight -> sorts first
        int weight = Math.min(9999, Math.max(0, 9999 - priority));
        // The weight is 9999 minus priority, clamped to 0..9999. Priority 100 gives 9899 and the
        // name "9899_admin"; priority 20000 gives 0000; a negative priority gives 9999.
        String name = String.format("%04d_%s", weight, rankKey);
        // A long key such as "moderator_plus" would make 19 characters, so the key is replaced by
        // its hashCode in hex, at most eight digits, keeping the name at 13 characters or fewer.
        if (name.length() > 16) {
            String hash = Integer.toHexString(rankKey.hashCode());
            if (hash.length() > 8) hash = hash.substring(0, 8);
            name = String.format("%04d_%s", weight, hash);
        }
        return name;
    }

    // ================================================================
    // Sidebar
    // ================================================================

    private void updateSidebar(Player player) {
        FileConfiguration config = plugin.getConfig();
        // Creates the board on first use, so the sidebar can be drawn even before applyScoreboard
        // runs.
        Scoreboard board = getOrCreateBoard(player);

        String title = config.getString("Scoreboard.Title", "&c&lMuteEssentials").replace("&", "\u00A7");
        Objective obj = board.getObjective("me_sb");
        // The objective is registered once per board and afterwards only retitled, so its scores
        // persist between updates.
        if (obj == null) {
            obj = board.registerNewObjective("me_sb", Criteria.DUMMY, title);
            obj.setDisplaySlot(DisplaySlot.SIDEBAR);
        } else {
            obj.setDisplayName(title);
            if (obj.getDisplaySlot() != DisplaySlot.SIDEBAR) {
                obj.setDisplaySlot(DisplaySlot.SIDEBAR);
            }
        }

        List<String> lines = config.getStringList("Scoreboard.Lines");
        // An empty or missing list falls back to built-in lines. The spacer lines differ only by
        // trailing spaces, so they are distinct entries.
        if (lines.isEmpty()) {
            lines = List.of(
                "&8&m                   ",
                "&8",
                " &7ʀᴀɴɢ &8: %RANK%",
                " &7ᴛᴇᴀᴍ &8: &f%TEAM%",
                " &7ɢᴇʟᴅ &8: &e%BALANCE%",
                "&8 ",                       // second spacer — must differ from line 0
                " &7ᴏɴʟɪɴᴇ &8: &a%ONLINE%&7/&a%MAXPLAYERS%",
                " &7ᴘɪɴɢ &8: &a%PING%&7ᴍs",
                "&8  ",                      // third spacer — must differ from lines 0 and 5
                "&8&m                    ",
                "&c%SERVER%"
            );
        }

        Map<String, String> ph = buildPlaceholders(player);
        Set<String> usedEntries = new HashSet<>();
        int total = lines.size();

        for (int i = 0; i < total; i++) {
            String line = replacePlaceholders(lines.get(i), player, ph);
            // Entries are capped at 40 characters after the placeholders are expanded.
            if (line.length() > 40) line = line.substring(0, 40);

            // Disambiguate any duplicate entries with trailing invisible color codes so the
            // objective still renders visually identical rows that have discrete scores.
            if (!usedEntries.add(line)) {
                // A repeated line is cut to 38 characters and given '§' plus a hex counter, trying
                // §0, §1 and so on until an unused entry is found or 256 tries pass. For two lines
                // both reading "§8", the second becomes "§8§0".
                String base = line.length() > 38 ? line.substring(0, 38) : line;
                int n = 0;
                do {
                    line = base + "§" + Integer.toHexString(n);
                    n++;
                } while (!usedEntries.add(line) && n < 256);
            }

            // Scores count down from the line count, so the first configured line has the highest
            // score and shows at the top: eleven lines get scores 11 down to 1.
            obj.getScore(line).setScore(total - i);
        }

        // Clean up entries from the previous update that are no longer used (otherwise
        // changed lines leave stale rows pinned to their slot).
        Set<String> previous = lastSidebarEntries.put(player.getUniqueId(), usedEntries);
        // Compares against the set stored by the previous update; on the first update there is
        // nothing to reset.
        if (previous != null) {
            for (String stale : previous) {
                if (!usedEntries.contains(stale)) {
                    obj.getScore(stale).resetScore();
                }
            }
        }

        // Ensure the player is actually rendered on the board (in case setScoreboard was overridden elsewhere).
        if (player.getScoreboard() != board) {
            player.setScoreboard(board);
        }
    }

    // ================================================================
    // Tab list
    // ================================================================

    private void updateTabList(Player player) {
        FileConfiguration config = plugin.getConfig();
        // Checked here rather than by the caller, so the repeating task can call this
        // unconditionally.
        if (!config.getBoolean("TabList.Enabled", true)) return;

        List<String> headerLines = config.getStringList("TabList.Header");
        List<String> footerLines = config.getStringList("TabList.Footer");

        if (headerLines.isEmpty()) {
            headerLines = List.of("",
                "&c&lMuteEssentials",
                "&8&m                              ",
                "");
        }
        if (footerLines.isEmpty()) {
            footerLines = List.of("",
                "&8&m                              ",
                "&7ᴏɴʟɪɴᴇ &8: &c%ONLINE%&8/&c%MAXPLAYERS% &8| &7ᴘɪɴɢ &8: &c%PING%&7ᴍs",
                "&8%SERVER%",
                "");
        }

        Map<String, String> ph = buildPlaceholders(player);

        StringBuilder header = new StringBuilder();
        // Lines are joined with newlines, with none after the last line; the empty default lines
        // produce blank rows above and below.
        for (int i = 0; i < headerLines.size(); i++) {
            if (i > 0) header.append("\n");
            header.append(replacePlaceholders(headerLines.get(i), player, ph));
        }

        StringBuilder footer = new StringBuilder();
        for (int i = 0; i < footerLines.size(); i++) {
            if (i > 0) footer.append("\n");
            footer.append(replacePlaceholders(footerLines.get(i), player, ph));
        }

        player.setPlayerListHeaderFooter(header.toString(), footer.toString());
    }

    // ================================================================
    // Placeholders
    // ================================================================

    private Map<String, String> buildPlaceholders(Player player) {
        PrefixManager.RankData rank = plugin.getPrefixManager().getPlayerRank(player);
        String rankDisplay = rank.prefix.replace("&", "§");
        int sepIdx = rankDisplay.indexOf('»');
        // Keeps only the text before the first '»' and then strips trailing color codes:
        // "&c&lAdmin &8» " becomes "§c§lAdmin §8" and then "§c§lAdmin". If '»' is absent or at
        // index 0, the whole prefix is kept.
        if (sepIdx > 0) {
            // \u00A7 is a 2-char marker (section sign + colour letter), so strip trailing
            // 2-char units rather than single chars to avoid leaving a dangling "\u00A7" fragment.
            rankDisplay = rankDisplay.substring(0, sepIdx).trim();
            while (rankDisplay.length() >= 2 && rankDisplay.charAt(rankDisplay.length() - 2) == '§') {
                rankDisplay = rankDisplay.substring(0, rankDisplay.length() - 2);
            }
            rankDisplay = rankDisplay.trim();
        }

        int ticks;
        // Any failure reading the statistic counts as zero playtime instead of aborting the
        // update.
        try {
            ticks = player.getStatistic(Statistic.PLAY_ONE_MINUTE);
        } catch (Throwable t) {
            ticks = 0;
        }

        // Insertion order is kept, so replacePlaceholders substitutes the tokens in the order they
        // are put here.
        Map<String, String> ph = new LinkedHashMap<>();
        ph.put("%PLAYER%",      plugin.displayNameOf(player));
        ph.put("%RANK%",        rankDisplay);
        ph.put("%ONLINE%",      String.valueOf(Bukkit.getOnlinePlayers().size()));
        ph.put("%MAXPLAYERS%",  String.valueOf(Bukkit.getMaxPlayers()));
        ph.put("%PING%",        String.valueOf(player.getPing()));
        ph.put("%KILLS%",       String.valueOf(player.getStatistic(Statistic.PLAYER_KILLS)));
        ph.put("%DEATHS%",      String.valueOf(player.getStatistic(Statistic.DEATHS)));
        // The value is treated as ticks: 144000 ticks are 7200 seconds, shown as "2h". Partial
        // hours are dropped.
        ph.put("%PLAYTIME%",    (ticks / 20 / 3600) + "h");
        ph.put("%DATE%",        LocalDate.now().format(DATE_FMT));
        ph.put("%TIME%",        LocalTime.now().format(TIME_FMT));
        ph.put("%TEAM%",        getPlayerTeam(player));
        ph.put("%SERVER%",      plugin.getConfig().getString("Scoreboard.ServerName", "play.example.com"));
        ph.put("%X%",           String.valueOf(player.getLocation().getBlockX()));
        ph.put("%Y%",           String.valueOf(player.getLocation().getBlockY()));
        ph.put("%Z%",           String.valueOf(player.getLocation().getBlockZ()));
        ph.put("%WORLD%",       player.getWorld().getName());
        ph.put("%BALANCE%",     getBalance(player));
        return ph;
    }

    private String replacePlaceholders(String text, Player player, Map<String, String> ph) {
        // '&' is converted before the fast path, so lines without tokens still get their color
        // codes.
        String result = text.replace("&", "§");
        // Fast path: lines without % placeholders skip the replace loop.
        if (result.indexOf('%') < 0) return result;
        for (Map.Entry<String, String> e : ph.entrySet()) {
            result = result.replace(e.getKey(), e.getValue());
        }
        // PlaceholderAPI is called only when a '%' remains after the built-in tokens and that
        // plugin is enabled.
        if (result.indexOf('%') >= 0 && Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            result = PlaceholderAPI.setPlaceholders(player, result);
        }
        return result;
    }

    private String getBalance(Player player) {
        // The cast drops the fractional part, so a balance of 12.99 is shown as 12.
        return String.valueOf((long) plugin.getEconomy().getBalance(player.getUniqueId()));
    }

    private String getPlayerTeam(Player player) {
        FileConfiguration data = plugin.getDataManager().getData();
        ConfigurationSection clans =
            data.getConfigurationSection("Clans");
        // A missing Clans section and a player in no clan both produce the configured no-team
        // message.
        if (clans == null) return plugin.getMessages().get("Scoreboard.NoTeam", player);

        String uuid = player.getUniqueId().toString();
        // Returns the first clan in key order where the player's UUID is the leader or is listed
        // among officers or members. The clan's color value, "6" by default, is placed after a
        // section sign before the name.
        for (String name : clans.getKeys(false)) {
            if (uuid.equals(data.getString("Clans." + name + ".leader"))
             || data.getStringList("Clans." + name + ".officers").contains(uuid)
             || data.getStringList("Clans." + name + ".members").contains(uuid)) {
                String color = data.getString("Clans." + name + ".color", "6");
                return "§" + color + name;
            }
        }
        return plugin.getMessages().get("Scoreboard.NoTeam", player);
    }
}
