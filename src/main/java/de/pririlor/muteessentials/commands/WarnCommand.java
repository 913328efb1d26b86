/*
 * Handles the warn command in three forms: listing a player's stored warnings, clearing them, or
 * adding a new one, with tab completion for subcommands and names. Each form first resolves the
 * named player from the server's cached offline players, then from the exact online name, and
 * works on the plugin's shared data file under a per-UUID Warnings section holding a list and the
 * last known name. Adding a warning checks moderation priority against an online target, appends
 * and saves an entry, notifies both sides and can hand off to the ban command at the configured
 * count, clearing the warnings only if a ban record then exists.
 */
package de.pririlor.muteessentials.commands;

import de.pririlor.muteessentials.MuteEssentials;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WarnCommand implements CommandExecutor, TabCompleter {

    private final MuteEssentials plugin;

    public WarnCommand(MuteEssentials plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label,
            @NotNull String[] args) {
        // Console and command blocks get null here, so messages are looked up without a player
        // context.
        Player viewer = sender instanceof Player p ? p : null;

        if (!sender.hasPermission("muteessentials.warn")) {
            sender.sendMessage(plugin.getMessages().getWithPrefix("General.NoPermission", viewer));
            return true;
        }

        // Every form needs two arguments, so a bare subcommand or a player name with no reason
        // stops here with the usage text.
        if (args.length < 2) {
            sender.sendMessage(plugin.getMessages().getWithPrefix("WarnSystem.Usage", viewer));
            return true;
        }

        // /warn list <player>
        if (args[0].equalsIgnoreCase("list")) {
            return handleList(sender, args[1]);
        }

        // /warn clear <player>
        if (args[0].equalsIgnoreCase("clear")) {
            return handleClear(sender, args[1]);
        }

        // /warn <player> <reason...>
        String targetName = args[0];
        // Joins everything after the player name with single spaces, so /warn Steve spamming chat
        // again gives the reason "spamming chat again".
        StringBuilder reason = new StringBuilder();
        for (int i = 1; i < args.length; i++) {
            if (i > 1) {
                reason.append(" ");
            }
            reason.append(args[i]);
        }

        return handleWarn(sender, targetName, reason.toString());
    }

    private boolean handleWarn(CommandSender sender, String targetName, String reason) {
        Player viewer = sender instanceof Player p ? p : null;

        // The cache lookup also finds players who joined before but are offline now; the
        // exact-name fallback covers online players missing from that cache.
        OfflinePlayer target = Bukkit.getOfflinePlayerIfCached(targetName);
        if (target == null) {
            Player online = Bukkit.getPlayerExact(targetName);
            if (online == null) {
                sender.sendMessage(plugin.getMessages().getWithPrefix("General.PlayerNotFound", viewer));
                return true;
            }
            target = online;
        }

        // Rang-Prüfung: höhere Ränge nicht warnen
        Player onlineTarget = target.getPlayer();
        // The rank check runs only for a player sender and an online target, so the console always
        // passes and offline targets are warned without a comparison. Equal priority also blocks,
        // so a moderator cannot warn someone of the same level.
        if (sender instanceof Player senderPlayer && onlineTarget != null && onlineTarget.isOnline()) {
            int senderPriority = plugin.getPrefixManager().getModerationPriority(senderPlayer);
            int targetPriority = plugin.getPrefixManager().getModerationPriority(onlineTarget);
            if (targetPriority >= senderPriority) {
                sender.sendMessage(plugin.getMessages().getWithPrefix("BanSystem.CannotTargetHigherRank", viewer));
                return true;
            }
        }

        FileConfiguration data = plugin.getDataManager().getData();
        String uuid = target.getUniqueId().toString();
        String path = "Warnings." + uuid + ".list";
        // getStringList yields an empty list when nothing is stored, so the first warning starts a
        // fresh list.
        List<String> warnings = data.getStringList(path);

        String warnerName = sender instanceof Player ? sender.getName() : "Server";
        String timestamp = new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date());

        // Each entry is one string of reason, warner and a dd.MM.yyyy HH:mm timestamp joined by "
        // | "; the list size after this add is the count shown and compared below.
        warnings.add(reason + " | " + warnerName + " | " + timestamp);
        data.set(path, warnings);
        // Falls back to the typed name when the server knows no name for the profile; this name is
        // also what the messages and the ban use.
        String nameForStore = target.getName() != null ? target.getName() : targetName;
        data.set("Warnings." + uuid + ".name", nameForStore);
        // Saved before any messages or ban, so the new warning is on disk even if a later step
        // returns early.
        plugin.getDataManager().save();

        sender.sendMessage(plugin.getMessages().getWithPrefix("WarnSystem.Warned", viewer)
                .replace("%PLAYER%", nameForStore)
                .replace("%REASON%", reason)
                .replace("%COUNT%", String.valueOf(warnings.size())));

        // Spieler benachrichtigen
        if (onlineTarget != null && onlineTarget.isOnline()) {
            onlineTarget.sendMessage(
                    plugin.getMessages().getWithPrefix("WarnSystem.WarnedTarget", onlineTarget)
                            .replace("%REASON%", reason)
                            .replace("%WARNER%", warnerName));
        }

        // Auto-Ban bei Schwelle
        int threshold = plugin.getConfig().getInt("WarnSystem.AutoBanThreshold", 3);
        // The count includes the new warning. With the default of 3, the third warning triggers
        // the ban, and a threshold of 0 or less triggers it on every warning.
        // WarnSystem.Enabled: false keeps recording warnings but bans nobody.
        if (plugin.getConfig().getBoolean("WarnSystem.Enabled", true) && warnings.size() >= threshold) {
            String banReason = plugin.getMessages().get("WarnSystem.AutoBanReason", viewer)
                    .replace("%COUNT%", String.valueOf(threshold));
            // Zero and negative durations are all turned into -1, the same value used when the key
            // is missing.
            long banDuration = plugin.getConfig().getLong("WarnSystem.AutoBanDuration", -1L);
            if (banDuration <= 0)
                banDuration = -1L;

            // The ban is issued in the console's name, while the warning sender's player, if any,
            // is passed along separately. Success is then judged only by whether a BannedPlayers
            // entry for this UUID exists in the same data object.
            plugin.getBanCommand().banPlayer(
                    Bukkit.getConsoleSender(),
                    viewer,
                    target,
                    nameForStore,
                    banReason,
                    banDuration);

            // Die Warnings bleiben bei einem fehlgeschlagenen Auto-Ban erhalten.
            if (!data.isSet("BannedPlayers." + uuid)) {
                plugin.getLogger().severe("Auto-ban after " + threshold + " warnings did not go through for "
                        + nameForStore + ". The warnings are kept.");
                sender.sendMessage(plugin.getMessages()
                        .getWithPrefix("WarnSystem.AutoBanFailed", viewer)
                        .replace("%PLAYER%", nameForStore));
                return true;
            }

            // The whole Warnings entry, list and stored name together, is removed under the data
            // manager's lock, so a later warning counts from one again.
            synchronized (plugin.getDataManager().lock()) {
                data.set("Warnings." + uuid, null);
            }
            plugin.getDataManager().save();

            sender.sendMessage(plugin.getMessages().getWithPrefix("WarnSystem.AutoBanned", viewer)
                    .replace("%PLAYER%", nameForStore)
                    .replace("%COUNT%", String.valueOf(threshold)));
        }

        return true;
    }

    /**
     * Prints a header with the count, then one numbered line per stored entry counting from 1;
     * these lines use get rather than getWithPrefix, so they carry no prefix.
     */
    private boolean handleList(CommandSender sender, String targetName) {
        Player viewer = sender instanceof Player p ? p : null;

        OfflinePlayer target = Bukkit.getOfflinePlayerIfCached(targetName);
        if (target == null) {
            Player online = Bukkit.getPlayerExact(targetName);
            if (online == null) {
                sender.sendMessage(plugin.getMessages().getWithPrefix("General.PlayerNotFound", viewer));
                return true;
            }
            target = online;
        }

        FileConfiguration data = plugin.getDataManager().getData();
        String uuid = target.getUniqueId().toString();
        List<String> warnings = data.getStringList("Warnings." + uuid + ".list");

        if (warnings.isEmpty()) {
            sender.sendMessage(plugin.getMessages().getWithPrefix("WarnSystem.NoWarnings", viewer)
                    .replace("%PLAYER%", target.getName()));
            return true;
        }

        sender.sendMessage(plugin.getMessages().get("WarnSystem.WarnList", viewer)
                .replace("%PLAYER%", target.getName())
                .replace("%COUNT%", String.valueOf(warnings.size())));

        for (int i = 0; i < warnings.size(); i++) {
            sender.sendMessage(plugin.getMessages().get("WarnList.Entry", viewer)
                    .replace("%NUM%", String.valueOf(i + 1))
                    .replace("%TEXT%", warnings.get(i)));
        }

        return true;
    }

    /**
     * Removes the player's whole Warnings entry and saves without checking whether any warnings
     * existed, so clearing an unwarned player still reports success.
     */
    private boolean handleClear(CommandSender sender, String targetName) {
        Player viewer = sender instanceof Player p ? p : null;

        OfflinePlayer target = Bukkit.getOfflinePlayerIfCached(targetName);
        if (target == null) {
            Player online = Bukkit.getPlayerExact(targetName);
            if (online == null) {
                sender.sendMessage(plugin.getMessages().getWithPrefix("General.PlayerNotFound", viewer));
                return true;
            }
            target = online;
        }

        FileConfiguration data = plugin.getDataManager().getData();
        String uuid = target.getUniqueId().toString();
        data.set("Warnings." + uuid, null);
        plugin.getDataManager().save();

        sender.sendMessage(plugin.getMessages().getWithPrefix("WarnSystem.Cleared", viewer)
                .replace("%PLAYER%", target.getName()));

        return true;
    }

    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command,
            @NotNull String alias, @NotNull String[] args) {
        List<String> completions = new ArrayList<>();

        // The first argument offers both subcommands plus the names plugin.visibleNamesFor returns
        // for this sender; after list or clear, every online player name is offered. Reason words
        // get no suggestions.
        if (args.length == 1) {
            completions.add("list");
            completions.add("clear");
            completions.addAll(plugin.visibleNamesFor(sender));
        } else if (args.length == 2 && (args[0].equalsIgnoreCase("list") || args[0].equalsIgnoreCase("clear"))) {
            for (Player p : Bukkit.getOnlinePlayers()) {
                completions.add(p.getName());
            }
        }

        // Filtering runs after both branches and keeps case-insensitive prefix matches of the word
        // being typed, so an empty current word keeps every candidate.
        String partial = args[args.length - 1].toLowerCase();
        completions.removeIf(s -> !s.toLowerCase().startsWith(partial));

        return completions;
    }
}
