/*
 * Writes ban entries into the shared data file and kicks online targets, both for /ban <player>
 * <template> and, through banPlayer, for /customban. onCommand checks the permission, passes the
 * unban form to an UnbanCommand it owns, and looks up the template's reason and duration. It then
 * resolves the typed name asynchronously and hands the result to banPlayer. banPlayer applies the
 * rank check and the already-banned check, replaces the BannedPlayers.<uuid> entry under the data
 * manager's lock, saves, replies and kicks. Durations travel as seconds, with -1 for permanent,
 * and the stored times are epoch seconds.
 */
package de.pririlor.muteessentials.commands;

import de.pririlor.muteessentials.MuteEssentials;
import de.pririlor.muteessentials.utils.MessageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.kyori.adventure.text.Component;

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

/**
 * Handles /ban <player> <template> and /ban unban <player>. Bans are stored under
 * BannedPlayers.<uuid> in the data file, where LoginListener enforces them.
 */
public class BanCommand implements CommandExecutor, TabCompleter {

    private final MuteEssentials plugin;
    // /ban unban <player> does exactly what /unban <player> does.
    private final UnbanCommand unbanCommand;

    public BanCommand(MuteEssentials plugin) {
        this.plugin = plugin;
        this.unbanCommand = new UnbanCommand(plugin);
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        FileConfiguration config = plugin.getConfig();
        MessageManager messages = plugin.getMessages();
        // null for the console, which makes every reply below use the default language.
        Player viewer = sender instanceof Player p ? p : null;

        if (!sender.hasPermission(config.getString("BanSystem.Permission", "muteessentials.ban"))) {
            sender.sendMessage(messages.getWithPrefix("General.NoPermission", viewer));
            return true;
        }

        if (args.length == 0) {
            sender.sendMessage(messages.getWithPrefix("BanSystem.Usage", viewer));
            return true;
        }

        // /ban unban <player>
        if (args[0].equalsIgnoreCase("unban")) {
            // The first word is dropped before delegating, so /ban unban X reaches UnbanCommand as
            // args {X}, and its return value becomes this command's.
            return unbanCommand.onCommand(sender, command, label, Arrays.copyOfRange(args, 1, args.length));
        }

        // /ban <player> <template>: reason and duration come from BanSystem.Templates.<id>, the
        // ids AdminGUI lists. Custom reasons and durations go through /customban.
        if (args.length != 2) {
            sender.sendMessage(messages.getWithPrefix("BanSystem.Usage", viewer));
            return true;
        }
        String templateId = args[1];
        // isSet checks the exact key, so the template id must match the config's spelling even
        // though tab completion filters case-insensitively.
        if (!config.isSet("BanSystem.Templates." + templateId)) {
            sender.sendMessage(messages.getWithPrefix("BanSystem.TemplateNotFound", viewer)
                    .replace("%TEMPLATE%", templateId));
            return true;
        }
        // A template without a reason shows its own id as the reason.
        String reason = config.getString("BanSystem.Templates." + templateId + ".reason", templateId);
        // Template durations are in seconds; zero and negative values mean permanent.
        long duration = config.getLong("BanSystem.Templates." + templateId + ".duration", -1L);
        // Example: 3600 stays 3600 (one hour), while 0, -5 or a missing duration all become -1.
        long banDuration = duration <= 0 ? -1L : duration;

        // When the resolved account has no known name, the typed name is used both in the messages
        // and as the stored ban name.
        plugin.resolveOfflinePlayerAsync(args[0], target -> banPlayer(sender, viewer, target,
                target.getName() != null ? target.getName() : args[0], reason, banDuration));
        return true;
    }

    /**
     * Bans {@code target} for {@code duration} seconds (-1 = permanent) and kicks them if they are
     * online. {@code viewer} is the player whose language the reply to {@code sender} uses (null
     * for the default). Nothing is written when the rank check fails or the player is already
     * banned; callers detect that by the missing BannedPlayers.<uuid> entry.
     */
    public void banPlayer(CommandSender sender, Player viewer, OfflinePlayer target, String targetName, String reason, long duration) {
        FileConfiguration config = plugin.getConfig();
        MessageManager messages = plugin.getMessages();
        FileConfiguration data = plugin.getDataManager().getData();
        String uuid = target.getUniqueId().toString();

        // Rang-Hierarchie: same rule as /mute and /warn. Only a player banning an online target is
        // checked, and equal priority is refused too.
        Player onlineTarget = target.getPlayer();
        // Example: a banner with priority 50 cannot ban an online target with 50 or 80, only one
        // with 49 or lower.
        if (sender instanceof Player banner && onlineTarget != null && onlineTarget.isOnline()) {
            if (plugin.getPrefixManager().getModerationPriority(onlineTarget)
                    >= plugin.getPrefixManager().getModerationPriority(banner)) {
                sender.sendMessage(messages.getWithPrefix("BanSystem.CannotTargetHigherRank", viewer));
                return;
            }
        }

        // Seconds here, whereas the mute entries MsgCommand reads keep unmuteTime in milliseconds;
        // mixing the two units would shift every expiry by a factor of a thousand.
        long now = System.currentTimeMillis() / 1000L;
        // An existing ban is never overwritten. A ban whose unbanTime has passed only waits for
        // LoginListener to delete it, so it does not count.
        if (data.isSet("BannedPlayers." + uuid)) {
            long oldUnban = data.getLong("BannedPlayers." + uuid + ".unbanTime", -1L);
            // Example: with now = 1000, a stored unbanTime of 1200 or -1 blocks the new ban, while
            // 900 lets it replace the expired entry.
            if (oldUnban == -1L || now < oldUnban) {
                sender.sendMessage(messages.getWithPrefix("BanSystem.PlayerAlreadyBanned", viewer)
                        .replace("%PLAYER%", targetName));
                return;
            }
        }

        String bannerName = sender.getName();
        // Epoch seconds, as LoginListener reads them; -1 means permanent.
        long unbanTime = duration == -1L ? -1L : now + duration;

        // The same lock guards TeamCommand's writes, so these six writes are not interleaved with
        // other writers of the data object.
        synchronized (plugin.getDataManager().lock()) {
            // The old entry is removed first so no field of an expired ban survives.
            data.set("BannedPlayers." + uuid, null);
            data.set("BannedPlayers." + uuid + ".name", targetName);
            data.set("BannedPlayers." + uuid + ".reason", reason);
            data.set("BannedPlayers." + uuid + ".banner", bannerName);
            data.set("BannedPlayers." + uuid + ".banTime", now);
            data.set("BannedPlayers." + uuid + ".unbanTime", unbanTime);
        }
        plugin.getDataManager().save();

        // formatDuration receives the original duration, so -1 shows the General.Permanent text
        // rather than a time span.
        sender.sendMessage(messages.getWithPrefix("BanSystem.PlayerBanned", viewer)
                .replace("%PLAYER%", targetName)
                .replace("%REASON%", reason)
                .replace("%DURATION%", formatDuration(duration, viewer)));

        // An online target is kicked with the same text LoginListener shows at the next login.
        if (onlineTarget != null && onlineTarget.isOnline()) {
            // The kick text is built in the target's language with its own formatDuration call,
            // while the reply above uses the sender's language.
            String kickMessage = messages.get("BanSystem.KickMessage", onlineTarget)
                    .replace("%REASON%", reason)
                    .replace("%DURATION%", formatDuration(duration, onlineTarget))
                    .replace("%BANNER%", bannerName)
                    .replace("%DISCORD%", config.getString("General.DiscordURL", "https://discord.gg/yourserver"));
            onlineTarget.kick(Component.text(kickMessage));
        }
    }

    /**
     * Only -1 counts as permanent; every other value goes to MessageManager's formatter as a count
     * of seconds.
     */
    private String formatDuration(long seconds, Player player) {
        if (seconds == -1L) {
            return plugin.getMessages().get("General.Permanent", player);
        }
        return plugin.getMessages().formatDuration(seconds, player);
    }

    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        // Once the first word is unban and a second word is being typed, completion is delegated
        // with the first word dropped, so UnbanCommand sees its own argument positions.
        if (args.length >= 2 && args[0].equalsIgnoreCase("unban")) {
            // Banned names, from /unban's completer.
            return unbanCommand.onTabComplete(sender, command, alias, Arrays.copyOfRange(args, 1, args.length));
        }
        List<String> completions = new ArrayList<>();
        if (args.length == 1) {
            completions.add("unban");
            completions.addAll(plugin.visibleNamesFor(sender));
        } else if (args.length == 2) {
            // Only top-level template ids are offered, the same keys onCommand tests with isSet.
            ConfigurationSection templates = plugin.getConfig().getConfigurationSection("BanSystem.Templates");
            if (templates != null) {
                completions.addAll(templates.getKeys(false));
            }
        }
        // The filter is a case-insensitive prefix match on the last argument; with three or more
        // arguments the list is already empty, so nothing is suggested.
        String partial = args[args.length - 1].toLowerCase();
        completions.removeIf(s -> !s.toLowerCase().startsWith(partial));
        return completions;
    }
}
