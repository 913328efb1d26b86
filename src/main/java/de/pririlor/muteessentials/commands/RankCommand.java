/*
 * Lets staff list the configured ranks and assign or remove a rank for an online player. Ranks are
 * keys under PrefixSystem.Ranks in the config, each with an optional prefix, priority and
 * permission, and a player's current rank is read from PlayerRanks.<uuid> in the plugin's data
 * file. Assigning or removing a rank runs permission commands as the console, then hands the
 * change to the prefix manager and refreshes the player's tab name and, when present, their
 * scoreboard. Every branch returns true and reports problems through its own message.
 */
package de.pririlor.muteessentials.commands;

import de.pririlor.muteessentials.MuteEssentials;
import de.pririlor.muteessentials.utils.MessageManager;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RankCommand implements CommandExecutor, TabCompleter {
    private final MuteEssentials plugin;

    public RankCommand(MuteEssentials plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        FileConfiguration config = plugin.getConfig();
        MessageManager messages = plugin.getMessages();
        Player viewer = (sender instanceof Player p) ? p : null;

        // PRÜFUNG AUF RANG-BERECHTIGUNG
        String rankPerm = config.getString("RankSystem.Permission", "muteessentials.rank");
        if (!sender.hasPermission(rankPerm)) {
            sender.sendMessage(messages.getWithPrefix("General.NoPermission", viewer));
            return true;
        }

        // Usage is sent without the plugin prefix, unlike the permission error above.
        if (args.length == 0) {
            sender.sendMessage(messages.get("RankSystem.Usage", viewer));
            return true;
        }

        // LISTE ALLER VERFÜGBAREN RÄNGE (VERWENDET RANK LIST FORMATIERUNG)
        if (args[0].equalsIgnoreCase("list")) {
            // Without a rank section, /rank list prints nothing at all.
            ConfigurationSection section = config.getConfigurationSection("PrefixSystem.Ranks");
            if (section == null) return true;

            for (String key : section.getKeys(false)) {
                // & colour codes in the prefix become § codes, so each entry shows the rank in its
                // own colours. A missing priority shows as 0.
                String prefix = config.getString("PrefixSystem.Ranks." + key + ".prefix", "").replace("&", "§");
                int priority = config.getInt("PrefixSystem.Ranks." + key + ".priority", 0);
                sender.sendMessage(messages.get("RankList.Entry", viewer)
                        .replace("%DISPLAY%", prefix)
                        .replace("%NAME%", key.toUpperCase())
                        .replace("%PRIORITY%", String.valueOf(priority)));
            }
            return true;
        }

        switch (args[0].toLowerCase()) {
            case "set":
                // Exactly three arguments are required; any extra words make the command show the
                // set usage instead.
                if (args.length == 3) {
                    // Bukkit.getPlayer only finds online players and may match a name prefix, so
                    // the target must be online.
                    Player target = Bukkit.getPlayer(args[1]);
                    if (target == null) {
                        sender.sendMessage(messages.get("RankSystem.PlayerNotFound", viewer));
                        return true;
                    }
                    // The rank is lowercased before lookup, so only lowercase keys under
                    // PrefixSystem.Ranks can be set.
                    String group = args[2].toLowerCase();
                    if (!config.isSet("PrefixSystem.Ranks." + group)) {
                        sender.sendMessage(messages.get("RankSystem.RankNotFound", viewer));
                        return true;
                    }
                    String targetPermission = config.getString("PrefixSystem.Ranks." + group + ".permission", "");
                    // This is null when the player has no stored rank. In that case the equality
                    // check below is false and there is no old permission to unset.
                    String currentRank = plugin.getDataManager().getData()
                            .getString("PlayerRanks." + target.getUniqueId().toString());

                    if (group.equals(currentRank)) {
                        sender.sendMessage(messages.getWithPrefix("RankSystem.AlreadyHasRank", viewer)
                                .replace("%PLAYER%", target.getName())
                                .replace("%RANK%", group));
                        return true;
                    }
                    // The previous rank's permission goes first, so the player keeps only the new
                    // rank's rights.
                    String oldPermission = currentRank == null ? "" : config.getString("PrefixSystem.Ranks." + currentRank + ".permission", "");
                    if (!oldPermission.isEmpty()) {
                        // The command is built from the player's name and the configured node and
                        // runs as the console, so it does not depend on the sender's own rights.
                        // An empty node skips it.
                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "lp user " + target.getName() + " permission unset " + oldPermission);
                    }
                    if (!targetPermission.isEmpty()) {
                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "lp user " + target.getName() + " permission set " + targetPermission);
                    }

                    // Permission commands run first. Then the prefix manager records the new rank,
                    // and the tab name and scoreboard are refreshed from it. The scoreboard
                    // manager may be null, so it is checked each time.
                    plugin.getPrefixManager().setPlayerRankOverride(target, group);
                    plugin.getLoginListener().updatePlayerTabName(target);
                    if (plugin.getScoreboardManager() != null) plugin.getScoreboardManager().applyScoreboard(target);
                    sender.sendMessage(messages.getWithPrefix("RankSystem.RankSet", viewer)
                            .replace("%PLAYER%", target.getName())
                            .replace("%RANK%", group));
                    target.sendMessage(messages.getWithPrefix("RankSystem.RankSetTarget", viewer)
                            .replace("%RANK%", group));
                } else {
                    sender.sendMessage(messages.get("RankSystem.SetUsage", viewer));
                }
                break;

            case "remove":
                // Removal unsets the named rank's permission whatever rank the player actually
                // holds, and then clears the player's override entirely.
                if (args.length == 3) {
                    Player target = Bukkit.getPlayer(args[1]);
                    if (target == null) {
                        sender.sendMessage(messages.get("RankSystem.PlayerNotFound", viewer));
                        return true;
                    }
                    String group = args[2].toLowerCase();
                    if (!config.isSet("PrefixSystem.Ranks." + group)) {
                        sender.sendMessage(messages.get("RankSystem.RankNotFound", viewer));
                        return true;
                    }
                    String targetPermission = config.getString("PrefixSystem.Ranks." + group + ".permission", "");
                    if (!targetPermission.isEmpty()) {
                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "lp user " + target.getName() + " permission unset " + targetPermission);
                    }

                    plugin.getPrefixManager().removePlayerRankOverride(target);
                    plugin.getLoginListener().updatePlayerTabName(target);
                    if (plugin.getScoreboardManager() != null) plugin.getScoreboardManager().applyScoreboard(target);
                    sender.sendMessage(messages.getWithPrefix("RankSystem.RankRemoved", viewer)
                            .replace("%PLAYER%", target.getName())
                            .replace("%RANK%", group));
                    target.sendMessage(messages.getWithPrefix("RankSystem.RankRemovedTarget", viewer)
                            .replace("%RANK%", group));
                } else sender.sendMessage(messages.get("RankSystem.RemoveUsage", viewer));
                break;
            // Any other first word, including a misspelled subcommand, gets the unknown-command
            // message.
            default:
                sender.sendMessage(messages.get("RankSystem.UnknownCommand", viewer));
        }
        return true;
    }

    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        FileConfiguration config = plugin.getConfig();
        List<String> out = new ArrayList<>();

        // The first argument completes against the three subcommands by lowercase prefix.
        if (args.length == 1) {
            for (String sub : new String[]{"list", "set", "remove"}) {
                if (sub.startsWith(args[0].toLowerCase())) out.add(sub);
            }
        } else if (args.length == 2 && (args[0].equalsIgnoreCase("set") || args[0].equalsIgnoreCase("remove"))) {
            String pref = args[1].toLowerCase();
            // Player names come from visibleNamesFor, so the list depends on what this sender may
            // see. Matching ignores case.
            for (String name : plugin.visibleNamesFor(sender)) { // Vanisher für Nicht-Seher verborgen
                if (name.toLowerCase().startsWith(pref)) out.add(name);
            }
        } else if (args.length == 3 && (args[0].equalsIgnoreCase("set") || args[0].equalsIgnoreCase("remove"))) {
            if (config.isConfigurationSection("PrefixSystem.Ranks")) {
                String pref = args[2].toLowerCase();
                for (String rank : config.getConfigurationSection("PrefixSystem.Ranks").getKeys(false)) {
                    // Rank keys are compared as stored against a lowercased prefix, in line with
                    // set and remove lowercasing the rank.
                    if (rank.startsWith(pref)) out.add(rank);
                }
            }
        }
        return out;
    }
}
