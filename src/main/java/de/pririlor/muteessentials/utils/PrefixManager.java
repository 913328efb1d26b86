package de.pririlor.muteessentials.utils;

import de.pririlor.muteessentials.MuteEssentials;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Loads rank definitions from the config. It resolves a player's displayed, real and nick rank and
 * builds the chat format.
 */
public class PrefixManager {

    public static class RankData {
        public final String permission;
        public final String prefix;
        public final String suffix;
        public final String tabPrefix; // prefix used in the tab list
        public final int    priority; // higher value = higher rank

        public RankData(String permission, String prefix, String suffix, String tabPrefix, int priority) {
            this.permission = permission;
            this.prefix     = prefix;
            this.suffix     = suffix;
            this.tabPrefix  = tabPrefix;
            this.priority   = priority;
        }
    }

    /**
     * Both fields are volatile because reload replaces them whole. Readers see either the old or
     * the new map, never a half-filled one.
     */
    private volatile FileConfiguration config;
    private volatile Map<String, RankData> ranks;
    private MuteEssentials plugin;

    public PrefixManager(MuteEssentials plugin) {
        this.plugin  = plugin;
        this.config  = plugin.getConfig();
        this.ranks   = new ConcurrentHashMap<>();
        migrateChatFormat();
        loadRanks();
    }

    /** Replaces the old default chat format with the current one. */
    private void migrateChatFormat() {
        String current = config.getString("PrefixSystem.ChatFormat");
        // Only the exact old default is rewritten. Customised formats are left untouched.
        if (current != null && current.equals("%PREFIX%%PLAYER%%SUFFIX% &8» &f%MESSAGE%")) {
            config.set("PrefixSystem.ChatFormat", "%PREFIX%%PLAYER%%SUFFIX%&8: &f%MESSAGE%");
            plugin.saveConfig();
        }
    }

    private void loadRanks() {
        ConfigurationSection ranksSection = config.getConfigurationSection("PrefixSystem.Ranks");

        // Missing or empty section: create the default ranks unless MergeDefaults is disabled
        if (ranksSection == null || ranksSection.getKeys(false).isEmpty()) {
            // Returning here leaves the previously loaded map in place; on first load that map is
            // empty.
            if (!config.getBoolean("Config.MergeDefaults", true)) {
                return; // no default ranks
            }
            createDefaultRanks();
            // Re-read, because createDefaultRanks has just written the section.
            ranksSection = config.getConfigurationSection("PrefixSystem.Ranks");
        }

        // Filled separately and swapped in at the end, so lookups during a reload keep using the
        // complete old map.
        Map<String, RankData> loaded = new ConcurrentHashMap<>();

        for (String rankKey : ranksSection.getKeys(false)) {
            String permission = config.getString("PrefixSystem.Ranks." + rankKey + ".permission", "");
            String prefix     = config.getString("PrefixSystem.Ranks." + rankKey + ".prefix", "");
            String tabPrefix  = config.getString("PrefixSystem.Ranks." + rankKey + ".tabPrefix", "");
            // Missing or empty tabPrefix falls back to the chat prefix. The default ranks never
            // set one.
            if (tabPrefix.isEmpty()) tabPrefix = prefix; // fallback
            String suffix     = config.getString("PrefixSystem.Ranks." + rankKey + ".suffix", "");
            int    priority   = config.getInt("PrefixSystem.Ranks." + rankKey + ".priority", 0);
            loaded.put(rankKey, new RankData(permission, prefix, suffix, tabPrefix, priority));
        }

        this.ranks = loaded;
    }

    /** Reload from the already refreshed plugin config. */
    public void reload() {
        this.config = plugin.getConfig();
        migrateChatFormat();
        loadRanks();
    }

    private void createDefaultRanks() {
        config.set("PrefixSystem.Enabled", true);
        // Also overwrites Enabled and ChatFormat, not only the ranks.
        config.set("PrefixSystem.ChatFormat", "%PREFIX%%PLAYER%%SUFFIX%&8: &f%MESSAGE%");

        // priority: higher value = stronger rank
        addDefault("owner",     "muteessentials.rank.owner",     "&4&lOWNER &8» &4",     1000);
        addDefault("admin",     "muteessentials.rank.admin",     "&c&lADMIN &8» &c",     900);
        addDefault("moderator", "muteessentials.rank.moderator", "&c&lMOD &8» &c",       800);
        addDefault("supporter", "muteessentials.rank.supporter", "&b&lSUP &8» &b",       700);
        addDefault("builder",   "muteessentials.rank.builder",   "&e&lBUILDER &8» &e",   600);
        addDefault("vip",       "muteessentials.rank.vip",       "&d&lVIP &8» &d",       500);
        addDefault("premium",   "muteessentials.rank.premium",   "&7&lPREMIUM &8» &7",   400);
        // An empty permission matches every player in getPermissionRankEntry.
        addDefault("default",   "",                              "&8&lPLAYER &8» &7",    100);

        // A config.yml with a syntax error is kept for its owner to mend; the default ranks then
        // stay in memory for this run.
        try {
            new YamlConfiguration().load(new File(plugin.getDataFolder(), "config.yml"));
        } catch (InvalidConfigurationException e) {
            return;
        } catch (IOException ignored) {
            // A missing file is written anew.
        }
        plugin.saveConfig();
    }

    private void addDefault(String key, String permission, String prefix, int priority) {
        String base = "PrefixSystem.Ranks." + key;
        config.set(base + ".permission", permission);
        config.set(base + ".prefix",     prefix);
        config.set(base + ".suffix",     "");
        config.set(base + ".priority",   priority);
    }

    /**
     * Returns the current map instance. A caller holding it keeps the old map after a reload.
     */
    public Map<String, RankData> getRanks() { return ranks; }

    /**
     * Returns the displayed rank: the nick rank override if set, otherwise the
     * rank override, otherwise the rank derived from permissions.
     */
    public Map.Entry<String, RankData> getPlayerRankEntry(Player player) {
        // Null when no ranks are loaded. A NickRanks entry is checked before a PlayerRanks entry,
        // which is checked before permissions.
        if (ranks.isEmpty()) return null;
        // read both overrides in one lock (override chain: NickRanks > PlayerRanks > permissions)
        String uuid = player.getUniqueId().toString();
        String nickKey, rankKey;
        synchronized (plugin.getDataManager().lock()) {
            nickKey = plugin.getDataManager().getData().getString("NickRanks." + uuid);
            rankKey = plugin.getDataManager().getData().getString("PlayerRanks." + uuid);
        }
        Map.Entry<String, RankData> nickRank = overrideEntry(nickKey);
        if (nickRank != null) return nickRank;
        Map.Entry<String, RankData> override = overrideEntry(rankKey);
        if (override != null) return override;
        return getPermissionRankEntry(player);
    }

    /** Rank from override key; null if the key is missing/unknown. */
    private Map.Entry<String, RankData> overrideEntry(String key) {
        // Keys match case-sensitively. A stored key whose rank was removed from the config yields
        // null, so the next level of the chain applies.
        if (key == null || !ranks.containsKey(key)) return null;
        for (Map.Entry<String, RankData> e : ranks.entrySet()) {
            if (e.getKey().equals(key)) return e;
        }
        return null;
    }

    // ===== Nick Ranks =====

    /** Sets the rank used to display a player under a nickname. */
    public void setNickRankOverride(Player player, String rankKey) {
        synchronized (plugin.getDataManager().lock()) {
            plugin.getDataManager().getData().set("NickRanks." + player.getUniqueId().toString(), rankKey);
        }
        plugin.getDataManager().save();
    }

    /** Removes the nick rank override. */
    public void removeNickRankOverride(Player player) {
        synchronized (plugin.getDataManager().lock()) {
            plugin.getDataManager().getData().set("NickRanks." + player.getUniqueId().toString(), null);
        }
        plugin.getDataManager().save();
    }

    /**
     * Returns the player's rank from their permissions only (highest priority).
     * Ignores stored overrides - this is the fallback when there is no rank override.
     */
    public Map.Entry<String, RankData> getPermissionRankEntry(Player player) {
        if (ranks.isEmpty()) return null;
        Map.Entry<String, RankData> highest = null;
        // Starting at MIN_VALUE lets any priority qualify, including negative ones.
        int highestPriority = Integer.MIN_VALUE;
        for (Map.Entry<String, RankData> entry : ranks.entrySet()) {
            RankData rank = entry.getValue();
            // Ranks with an empty permission apply to everyone.
            if (!rank.permission.isEmpty() && !player.hasPermission(rank.permission)) continue;
            // On equal priority the alphabetically first key wins (deterministic, independent of map order)
            if (rank.priority > highestPriority
                    || (rank.priority == highestPriority && highest != null
                    && entry.getKey().compareTo(highest.getKey()) < 0)) {
                highestPriority = rank.priority;
                highest = entry;
            }
        }
        // When nothing matched, for example when "default" was given a permission the player
        // lacks, "default" is returned anyway. The result is null if that key does not exist.
        if (highest == null) {
            for (Map.Entry<String, RankData> e : ranks.entrySet()) {
                if ("default".equals(e.getKey())) return e;
            }
        }
        return highest;
    }

    /** Permission-derived rank priority of a player, independent of stored overrides. */
    public int getModerationPriority(Player player) {
        Map.Entry<String, RankData> entry = getPermissionRankEntry(player);
        // 0 when no rank resolves. Overrides never raise this value.
        return entry == null ? 0 : entry.getValue().priority;
    }

    /**
     * Returns the rank the player has WITHOUT a nick override (rank override + permissions).
     * When nicked this is the real rank.
     */
    public Map.Entry<String, RankData> getRealRankEntry(Player player) {
        if (ranks.isEmpty()) return null;
        String rankKey;
        synchronized (plugin.getDataManager().lock()) {
            rankKey = plugin.getDataManager().getData().getString("PlayerRanks." + player.getUniqueId());
        }
        Map.Entry<String, RankData> override = overrideEntry(rankKey);
        if (override != null) return override;
        return getPermissionRankEntry(player);
    }

    /** Real rank (no nick) - fallback gray rank instead of null. */
    public RankData getRealRank(Player player) {
        Map.Entry<String, RankData> entry = getRealRankEntry(player);
        // Gray fallback with priority 0, used when no ranks are loaded.
        return entry == null ? new RankData("", "&7", "", "&7", 0) : entry.getValue();
    }

    /**
     * Returns the nick rank (NickRanks override, unlike {@link #getPlayerRank} without
     * a permission fallback), or null.
     */
    public RankData getNickRank(Player player) {
        String nickKey;
        synchronized (plugin.getDataManager().lock()) {
            nickKey = plugin.getDataManager().getData().getString("NickRanks." + player.getUniqueId());
        }
        Map.Entry<String, RankData> entry = overrideEntry(nickKey);
        // Null when there is no nick override or its key is unknown.
        return entry == null ? null : entry.getValue();
    }

    /** Returns the rank data for a player (fallback: gray standard rank). */
    public RankData getPlayerRank(Player player) {
        Map.Entry<String, RankData> entry = getPlayerRankEntry(player);
        return entry == null ? new RankData("", "&7", "", "&7", 0) : entry.getValue();
    }

    /** Whether a string is a known rank name (config key, e.g. "builder"). */
    public boolean isRankName(String name) {
        if (name == null || name.isEmpty()) return false;
        for (Map.Entry<String, RankData> entry : ranks.entrySet()) {
            // A match on the key ignores case. The visible prefix text can also match: "&c&lADMIN
            // &8» &c" strips to "ADMIN »", which matches that text in any case, but not "ADMIN".
            if (entry.getKey().equalsIgnoreCase(name)) return true;
            // also match the visible prefix text
            String plainPrefix = ChatColor.stripColor(
                    entry.getValue().prefix.replace('&', '§')).trim();
            if (!plainPrefix.isEmpty() && plainPrefix.equalsIgnoreCase(name)) return true;
        }
        return false;
    }

    /**
     * Sets a manual rank override for the player.
     */
    public void setPlayerRankOverride(Player player, String rankKey) {
        synchronized (plugin.getDataManager().lock()) {
            plugin.getDataManager().getData().set("PlayerRanks." + player.getUniqueId().toString(), rankKey);
        }
        plugin.getDataManager().save();
    }

    /** Removes the manual override; player follows permissions again. */
    public void removePlayerRankOverride(Player player) {
        synchronized (plugin.getDataManager().lock()) {
            plugin.getDataManager().getData().set("PlayerRanks." + player.getUniqueId().toString(), null);
        }
        plugin.getDataManager().save();
    }

    /** e.g. "&a&lADMIN &8» &a" - colour codes translated. */
    public String getPrefix(Player player) {
        // Every '&' becomes '§', including literal ampersands not followed by a colour code.
        return getPlayerRank(player).prefix.replace("&", "§");
    }

    /** e.g. "&a" - colour codes translated. */
    public String getSuffix(Player player) {
        return getPlayerRank(player).suffix.replace("&", "§");
    }

    /** Prefix for the tab list - colour codes translated. */
    public String getTabPrefix(Player player) {
        return getPlayerRank(player).tabPrefix.replace("&", "§");
    }

    /**
     * Builds the chat format string for the player.
     * Placeholders: %PREFIX%, %PLAYER%, %SUFFIX%, %MESSAGE%
     * %MESSAGE% becomes the %2$s format argument; the remaining literal text is escaped
     * against String.format.
     */
    public String formatChatMessage(Player player) {
        // Read on every call, so a reloaded ChatFormat applies immediately.
        String format = config.getString("PrefixSystem.ChatFormat",
                "%PREFIX%%PLAYER%%SUFFIX%&8: &f%MESSAGE%");
        String translated = format
                .replace("%PREFIX%", getPrefix(player))
                .replace("%PLAYER%", plugin.displayNameOf(player))
                .replace("%SUFFIX%", getSuffix(player));

        // resolve PlaceholderAPI placeholders if the plugin is enabled
        if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            translated = PlaceholderAPI.setPlaceholders(player, translated);
        }

        // translate & colour codes
        translated = translated.replace("&", "§");

        // %MESSAGE% becomes the second format argument (%2$s); literal % are escaped so
        // String.format does not fail on them.
        int idx = translated.indexOf("%MESSAGE%");
        // Without %MESSAGE% the message is appended at the end. A literal "100%" becomes "100%%".
        if (idx < 0) return translated.replace("%", "%%") + "%2$s";
        // Escaping runs after PlaceholderAPI, so '%' produced by placeholders cannot break
        // String.format. "§7Bob§8: §f%MESSAGE%" becomes "§7Bob§8: §f%2$s".
        String before = translated.substring(0, idx).replace("%", "%%");
        String after  = translated.substring(idx + "%MESSAGE%".length()).replace("%", "%%");
        return before + "%2$s" + after;
    }
}
