/*
 * Answers PlaceholderAPI requests under the identifier muteessentials by switching on the
 * lowercased params and returning one text value per key. Rank keys go through PrefixManager, so
 * nick and manual rank overrides win over permissions. The team key scans the Clans section of the
 * plugin's data file, and the remaining keys read Bukkit statistics, server counts, vanish state
 * or the plugin's economy. Unknown keys return null.
 */
package de.pririlor.muteessentials.utils;

import de.pririlor.muteessentials.MuteEssentials;

import java.util.Map;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.Statistic;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlaceholderHook extends PlaceholderExpansion {

    private final MuteEssentials plugin;

    public PlaceholderHook(MuteEssentials plugin) {
        this.plugin = plugin;
    }

    @Override
    public @NotNull String getIdentifier() { return "muteessentials"; }

    @Override
    public @NotNull String getAuthor() { return "PluginAuthor"; }

    @Override
    public @NotNull String getVersion() { return plugin.getDescription().getVersion(); }

    /**
     * Returning true keeps this expansion registered when PlaceholderAPI reloads its expansions.
     */
    @Override
    public boolean persist() { return true; }

    @Override
    public @Nullable String onPlaceholderRequest(Player player, @NotNull String params) {
        // Without a player every key, including server-wide ones such as online, renders as an
        // empty string.
        if (player == null) return "";

        return switch (params.toLowerCase()) {

            case "rank" -> {
                // getPlayerRank never returns null: with no ranks loaded it falls back to a bare
                // "&7" rank, which has no separator and is yielded whole.
                PrefixManager.RankData rank = plugin.getPrefixManager().getPlayerRank(player);
                String prefix = rank.prefix.replace("&", "§");
                // keep only the part before the §8 separator
                // Searched from the second character, so a prefix that starts with §8 is cut at its
                // separator too. "&4&lOWNER &8» &4" gives "§4§lOWNER"; one with no §8 is returned
                // whole.
                int idx = prefix.indexOf("§8", 1);
                yield idx > 0 ? prefix.substring(0, idx).trim() : prefix;
            }

            case "rank_raw" -> {
                Map.Entry<String, PrefixManager.RankData> entry = plugin.getPrefixManager().getPlayerRankEntry(player);
                // Null comes when no ranks are loaded, or when no rank matches the player and none
                // is keyed default; both show as "default".
                yield entry != null ? entry.getKey() : "default";
            }

            case "team" -> getTeam(player);

            case "online"     -> String.valueOf(Bukkit.getOnlinePlayers().size());

            case "maxplayers" -> String.valueOf(Bukkit.getMaxPlayers());
            case "ping"       -> String.valueOf(player.getPing());

            case "kills" -> String.valueOf(player.getStatistic(Statistic.PLAYER_KILLS));

            case "deaths" -> String.valueOf(player.getStatistic(Statistic.DEATHS));

            case "kd" -> {
                int k = player.getStatistic(Statistic.PLAYER_KILLS);
                int d = player.getStatistic(Statistic.DEATHS);
                // Zero deaths yields the plain kill count; otherwise 7 kills and 2 deaths give
                // "3.50", formatted in the JVM's default locale.
                yield d == 0 ? String.valueOf(k) : String.format("%.2f", (double) k / d);
            }

            case "playtime" -> {
                // statistic is counted in ticks; converted to whole hours
                int t;
                try { t = player.getStatistic(Statistic.PLAY_ONE_MINUTE); } catch (Throwable e) { t = 0; }
                // Integer division truncates: 144000 ticks are 7200 s and "2h", while 143999 ticks
                // give "1h".
                int s = t / 20;
                yield s / 3600 + "h";
            }

            case "vanished" -> plugin.isVanished(player.getUniqueId()) ? "true" : "false";

            case "balance", "money" ->
                plugin.getEconomy().format(plugin.getEconomy().getBalance(player.getUniqueId()));

            default -> null;
        };
    }


    /**
     * Returns the name of the clan the player is in, or "" if none.
     */
    private String getTeam(Player player) {
        FileConfiguration data = plugin.getDataManager().getData();
        ConfigurationSection clans = data.getConfigurationSection("Clans");
        if (clans == null) return "";
        String uuid = player.getUniqueId().toString();

        // Clans are tried in the section's key order, and within each clan the leader, then the
        // officers, then the members; the first clan listing the player's UUID string wins.
        for (String name : clans.getKeys(false)) {
            if (uuid.equals(data.getString("Clans." + name + ".leader"))) return name;
            if (data.getStringList("Clans." + name + ".officers").contains(uuid)) return name;
            if (data.getStringList("Clans." + name + ".members").contains(uuid)) return name;
        }
        return "";
    }
}
