/*
 * Prints a five-line report on one online player's client data to a sender holding
 * muteessentials.check. onCommand resolves the name among online players and treats players the
 * sending player may not see as missing. It then reads the brand, the registered channels and the
 * suspicious channels from the plugin's ClientDetector and fills them into localized message
 * templates. The console sees every online player and gets the default language.
 */
package de.pririlor.muteessentials.commands;

import de.pririlor.muteessentials.MuteEssentials;
import de.pririlor.muteessentials.listener.ClientDetector;
import de.pririlor.muteessentials.utils.MessageManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * /check <player> shows what ClientDetector knows about an online player: the detected client,
 * the raw brand, the registered plugin channels and the channels that match no known prefix.
 */
public class CheckCommand implements CommandExecutor, TabCompleter {

    private final MuteEssentials plugin;

    public CheckCommand(MuteEssentials plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        MessageManager messages = plugin.getMessages();
        // null for the console; it picks the reply language and also switches off the visibility
        // check below.
        Player viewer = sender instanceof Player p ? p : null;

        if (!sender.hasPermission("muteessentials.check")) {
            sender.sendMessage(messages.getWithPrefix("General.NoPermission", viewer));
            return true;
        }

        if (args.length != 1) {
            sender.sendMessage(messages.getWithPrefix("Check.Usage", viewer));
            return true;
        }

        // The detector only tracks online players. A vanished player the sender may not see
        // counts as not found.
        Player target = plugin.resolvePlayer(args[0]);
        if (target == null || (viewer != null && !plugin.maySee(viewer, target))) {
            sender.sendMessage(messages.getWithPrefix("General.PlayerNotFound", viewer));
            return true;
        }

        ClientDetector detector = plugin.getClientDetector();
        UUID uuid = target.getUniqueId();
        String brand = detector.getRawBrand(uuid);
        // Copied and sorted, so the detector's own set is never touched.
        List<String> channels = new ArrayList<>(detector.getPlayerChannels(uuid));
        // Case-insensitive order keeps channels that differ only in letter case next to each
        // other.
        channels.sort(String.CASE_INSENSITIVE_ORDER);
        List<String> suspicious = detector.getSuspiciousChannels(uuid);
        suspicious.sort(String.CASE_INSENSITIVE_ORDER);

        sender.sendMessage(messages.getWithPrefix("Check.Header", viewer)
                .replace("%PLAYER%", plugin.nameFor(sender, target)));
        // Only the header carries the prefix; the four detail lines use get, so they read as one
        // block under it.
        sender.sendMessage(messages.get("Check.Client", viewer)
                .replace("%CLIENT%", detector.getClientName(uuid)));
        sender.sendMessage(messages.get("Check.Brand", viewer)
                .replace("%BRAND%", brand.isEmpty() ? messages.get("Check.None", viewer) : brand));
        sender.sendMessage(messages.get("Check.Channels", viewer)
                .replace("%COUNT%", String.valueOf(channels.size()))
                .replace("%CHANNELS%", joinOrNone(channels, viewer)));
        sender.sendMessage(messages.get("Check.Suspicious", viewer)
                .replace("%COUNT%", String.valueOf(suspicious.size()))
                .replace("%CHANNELS%", joinOrNone(suspicious, viewer)));
        return true;
    }

    /**
     * Example: an empty list gives the Check.None text, while ["a", "b"] gives "a, b".
     */
    private String joinOrNone(Collection<String> values, Player viewer) {
        return values.isEmpty() ? plugin.getMessages().get("Check.None", viewer) : String.join(", ", values);
    }

    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        List<String> completions = new ArrayList<>();
        // Suggestions need the same permission as the command, so players without it are offered
        // no names here.
        if (args.length == 1 && sender.hasPermission("muteessentials.check")) {
            completions.addAll(plugin.visibleNamesFor(sender));
            String partial = args[0].toLowerCase();
            completions.removeIf(s -> !s.toLowerCase().startsWith(partial));
        }
        return completions;
    }
}
