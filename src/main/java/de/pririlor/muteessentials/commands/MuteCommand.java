/*
 * Handles muting, the mute list and unmuting, keeping each mute in the data file under
 * MutedPlayers.<uuid> with name, reason, muter, timestamp and unmuteTime. onCommand checks the
 * configurable permission and argument counts right away, then resolves the target with
 * resolveOfflinePlayerAsync and continues in applyUnmute or applyMute inside the callback. Writes
 * to the data file happen while holding the data manager's lock, and save() is called after the
 * lock is released. An unmuteTime of -1 marks a permanent mute, and the list and messages render
 * it through the Permanent text. Tab completion offers subcommands, online names, muted names and
 * template keys.
 */
package de.pririlor.muteessentials.commands;

import de.pririlor.muteessentials.MuteEssentials;
import de.pririlor.muteessentials.utils.MessageManager;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MuteCommand implements CommandExecutor, TabCompleter {

    /**
     * Gives access to config, messages, the data file and its lock, prefixes and player lookup.
     */
    private final MuteEssentials plugin;

    public MuteCommand(MuteEssentials plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // The permission node is read from MuteSystem.Permission on every call, defaulting to
        // muteessentials.mute.
        FileConfiguration config = plugin.getConfig();
        MessageManager messages = plugin.getMessages();
        FileConfiguration data = plugin.getDataManager().getData();
        // Null for the console; message lookups receive it to choose per-player text.
        Player viewer = sender instanceof Player p ? p : null;

        // Berechtigungscheck
        if (!sender.hasPermission(config.getString("MuteSystem.Permission", "muteessentials.mute"))) {
            sender.sendMessage(messages.getWithPrefix("General.NoPermission", viewer));
            return true;
        }

        if (args.length == 0) {
            sender.sendMessage(messages.getWithPrefix("MuteSystem.Usage", viewer));
            return true;
        }

        // /mute list
        if (args[0].equalsIgnoreCase("list")) {
            ConfigurationSection mutedPlayers = data.getConfigurationSection("MutedPlayers");
            // A missing section and an empty one both produce NobodyMuted.
            if (mutedPlayers == null || mutedPlayers.getKeys(false).isEmpty()) {
                sender.sendMessage(messages.getWithPrefix("MuteSystem.NobodyMuted", viewer));
                return true;
            }

            StringBuilder list = new StringBuilder();
            long now = System.currentTimeMillis();

            for (String uuid : mutedPlayers.getKeys(false)) {
                String playerName = mutedPlayers.getString(uuid + ".name", "Unknown");
                String reason = mutedPlayers.getString(uuid + ".reason", messages.get("General.UnknownReason", sender instanceof Player p ? p : null));
                // Entries without unmuteTime default to -1 and are listed as permanent.
                long unmuteTime = mutedPlayers.getLong(uuid + ".unmuteTime", -1);

                // Remaining seconds are (unmuteTime - now) / 1000, clamped at zero; for example
                // 90,500 ms left shows 90 seconds, and an expired entry still stored shows 0.
                String remaining = unmuteTime == -1
                        ? messages.get("General.Permanent", sender instanceof Player p ? p : null)
                        : formatDuration(Math.max(0, (unmuteTime - now) / 1000), sender instanceof Player p ? p : null);

                list.append(messages.get("MuteList.Entry", viewer)
                        .replace("%PLAYER%", playerName)
                        .replace("%REASON%", reason)
                        .replace("%REMAINING%", remaining)).append("\n");
            }

            // The header and all entries go out as one message, each entry followed by a newline.
            sender.sendMessage(messages.getWithPrefix("MuteSystem.MutedPlayersHeader", viewer) + "\n" + list);
            return true;
        }

        // /mute unmute <Spieler>: Ziel asynchron aufloesen
        if (args[0].equalsIgnoreCase("unmute")) {
            // Exactly one name is required after unmute.
            if (args.length != 2) {
                sender.sendMessage(messages.getWithPrefix("MuteSystem.UnmuteUsage", viewer));
                return true;
            }
            // The typed name is passed along as the display fallback when the resolved player has
            // no name.
            plugin.resolveOfflinePlayerAsync(args[1], target -> applyUnmute(sender, viewer, target, args[1]));
            return true;
        }

        // /mute <Spieler> [... ]  (Mindestlaenge vor dem asynchronen Resolve pruefen)
        if (args.length < 2) {
            sender.sendMessage(messages.getWithPrefix("MuteSystem.Usage", viewer));
            return true;
        }
        // The whole args array is captured, because applyMute parses reason, template and duration
        // from it later.
        plugin.resolveOfflinePlayerAsync(args[0], target -> applyMute(sender, viewer, target, args));
        return true;
    }

    private void applyUnmute(CommandSender sender, Player viewer, OfflinePlayer target, String requestedName) {
        MessageManager messages = plugin.getMessages();
        FileConfiguration data = plugin.getDataManager().getData();

        String uuid = target.getUniqueId().toString();
        String shownName = target.getName() != null ? target.getName() : requestedName;
        // The mute's presence is checked before taking the lock; only the removal itself is
        // locked.
        if (!data.isSet("MutedPlayers." + uuid)) {
            sender.sendMessage(messages.getWithPrefix("MuteSystem.PlayerNotMuted", viewer)
                    .replace("%PLAYER%", shownName));
            return;
        }
        synchronized (plugin.getDataManager().lock()) {
            // Setting the path to null removes the whole MutedPlayers.<uuid> section with all of
            // its fields.
            data.set("MutedPlayers." + uuid, null);
        }
        // Saved after leaving the synchronized block so the lock is not held during the save.
        plugin.getDataManager().save();
        sender.sendMessage(messages.getWithPrefix("MuteSystem.PlayerUnmuted", viewer)
                .replace("%PLAYER%", shownName));
    }

    private void applyMute(CommandSender sender, Player viewer, OfflinePlayer target, String[] args) {
        FileConfiguration config = plugin.getConfig();
        MessageManager messages = plugin.getMessages();
        FileConfiguration data = plugin.getDataManager().getData();
        String uuid = target.getUniqueId().toString();
        String shownName = target.getName() != null ? target.getName() : args[0];

        // Compared by UUID, so a player cannot mute themselves under another spelling of their
        // name.
        if (sender instanceof Player muter && target.getUniqueId().equals(muter.getUniqueId())) {
            sender.sendMessage(messages.getWithPrefix("MuteSystem.CannotTargetSelf", viewer));
            return;
        }

        // Rang-Hierarchie: ein Mod darf keinen gleich- oder hoeherrangigen Spieler muten.
        if (sender instanceof Player muter) {
            // The rank check only runs for online targets, and equal priority already blocks the
            // mute; the console and offline targets skip it.
            Player onlineTarget = target.getPlayer();
            if (onlineTarget != null && onlineTarget.isOnline()) {
                de.pririlor.muteessentials.utils.PrefixManager pm = plugin.getPrefixManager();
                if (pm.getModerationPriority(onlineTarget) >= pm.getModerationPriority(muter)) {
                    sender.sendMessage(messages.getWithPrefix("MuteSystem.CannotTargetHigherRank", viewer));
                    return;
                }
            }
        }

        // An existing mute is never overwritten; it has to be removed with unmute first.
        if (data.isSet("MutedPlayers." + uuid)) {
            sender.sendMessage(messages.getWithPrefix("MuteSystem.PlayerAlreadyMuted", viewer)
                    .replace("%PLAYER%", shownName));
            return;
        }

        // Pruefen, ob ein Mute-Template verwendet wird
        String reason;
        long duration = -1; // Standardmaessig permanent

        String templateId = args[1];
        // A template applies only with exactly two arguments and an existing key; "/mute Alex
        // spam" uses template spam, while "/mute Alex spam now" makes "spam now" the reason.
        if (args.length == 2 && config.isSet("MuteSystem.Templates." + templateId)) {
            reason = config.getString("MuteSystem.Templates." + templateId + ".reason");
            // A template without a duration is permanent.
            duration = config.getLong("MuteSystem.Templates." + templateId + ".duration", -1L);
        } else {
            int reasonEnd = args.length;
            // A trailing number counts as seconds only with at least three arguments: "/mute Alex
            // insult 3600" gives reason "insult" for 3600 s, while "/mute Alex 3600" gives reason
            // "3600" and a permanent mute.
            if (args.length >= 3 && args[args.length - 1].matches("\\d+")) {
                long parsed = Long.parseLong(args[args.length - 1]);
                if (parsed > 0) {
                    duration = parsed; // letztes Argument ist eine gueltige Dauer
                    reasonEnd = args.length - 1;
                }
                // "0" ist keine gueltige Dauer und bleibt Teil des Grundes
            }

            StringBuilder reasonBuilder = new StringBuilder();
            for (int i = 1; i < reasonEnd; i++) {
                reasonBuilder.append(args[i]).append(" ");
            }
            // The reason joins args[1] up to reasonEnd with spaces; the trim drops the trailing
            // space.
            reason = reasonBuilder.toString().trim();
        }

        // Metadaten auslesen
        String muterName = sender.getName();
        long muteTime = System.currentTimeMillis();
        // Seconds become milliseconds; for example a duration of 3600 gives unmuteTime = now +
        // 3,600,000.
        long unmuteTime = (duration == -1) ? -1 : muteTime + (duration * 1000);

        // Daten unter dem Lock speichern
        synchronized (plugin.getDataManager().lock()) {
            data.set("MutedPlayers." + uuid + ".name", shownName);
            data.set("MutedPlayers." + uuid + ".reason", reason);
            data.set("MutedPlayers." + uuid + ".muter", muterName);
            data.set("MutedPlayers." + uuid + ".timestamp", muteTime);
            data.set("MutedPlayers." + uuid + ".unmuteTime", unmuteTime);
        }
        plugin.getDataManager().save();

        // Bestaetigungsnachricht an den Muter senden
        String durationString = formatDuration(duration, viewer);
        sender.sendMessage(messages.getWithPrefix("MuteSystem.PlayerMuted", viewer)
                .replace("%PLAYER%", shownName)
                .replace("%REASON%", reason)
                .replace("%DURATION%", durationString));

        // An den gemuteten Spieler nur schicken, wenn er gerade online ist
        Player onlinePlayer = target.getPlayer();
        if (onlinePlayer != null && onlinePlayer.isOnline()) {
            // %DISCORD% is filled from General.DiscordURL in the config.
            String discordURL = config.getString("General.DiscordURL", "https://discord.gg/yourserver");
            String muteMsg = plugin.getMessages().get("MuteSystem.MuteNotification", onlinePlayer)
                    .replace("%REASON%", reason)
                    .replace("%DURATION%", durationString)
                    .replace("%MUTER%", muterName)
                    .replace("%DISCORD%", discordURL);

            onlinePlayer.sendMessage(muteMsg);
        }
    }

    /**
     * Only -1 takes the first branch; the list calls the message manager's formatter with values
     * already clamped at zero.
     */
    private String formatDuration(long seconds, Player player) {
        if (seconds == -1) {
            return plugin.getMessages().get("General.Permanent", player);
        }
        return plugin.getMessages().formatDuration(seconds, player);
    }

    /**
     * Candidates are returned without filtering by the text typed so far.
     */
    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        List<String> completions = new ArrayList<>();
        FileConfiguration config = plugin.getConfig();
        FileConfiguration data = plugin.getDataManager().getData();

        if (args.length == 1) {
            // Erstes Argument: list, unmute oder Spielername
            completions.add("list");
            completions.add("unmute");
            for (Player player : org.bukkit.Bukkit.getOnlinePlayers()) {
                completions.add(player.getName());
            }
        } else if (args.length == 2) {
            if (args[0].equalsIgnoreCase("unmute")) {
                // Alle gemuteten Spieler vorschlagen
                ConfigurationSection mutedPlayers = data.getConfigurationSection("MutedPlayers");
                if (mutedPlayers != null) {
                    for (String uuid : mutedPlayers.getKeys(false)) {
                        // A muted entry with no stored name adds an empty string as a suggestion.
                        completions.add(mutedPlayers.getString(uuid + ".name", ""));
                    }
                }
            } else {
                // Mute-Templates fuer das zweite Argument vorschlagen
                ConfigurationSection templates = config.getConfigurationSection("MuteSystem.Templates");
                if (templates != null) {
                    // Template keys are offered after any first argument other than unmute,
                    // matching the two-argument template form of /mute.
                    completions.addAll(templates.getKeys(false));
                }
            }
        }
        return completions;
    }
}
