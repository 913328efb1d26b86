/*
 * Bans a player with a free-text reason and an explicit duration in seconds, using the same
 * storage and checks as /ban. onCommand checks the ban permission, parses the last argument as the
 * duration, and joins the words between the name and the duration into the reason. It then
 * resolves the name asynchronously and calls banPlayer on the plugin's BanCommand. The rank and
 * already-banned checks happen in banPlayer, so this class only validates the shape of the
 * arguments.
 */
package de.pririlor.muteessentials.commands;

import de.pririlor.muteessentials.MuteEssentials;
import de.pririlor.muteessentials.utils.MessageManager;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Handles /customban <player> <reason...> <seconds|-1>, the form AdminGUI's custom ban prompt
 * dispatches. The ban itself is written by {@link BanCommand#banPlayer}.
 */
public class CustomBanCommand implements CommandExecutor, TabCompleter {

    private final MuteEssentials plugin;

    public CustomBanCommand(MuteEssentials plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        MessageManager messages = plugin.getMessages();
        Player viewer = sender instanceof Player p ? p : null;

        // The same configurable node as /ban, so anyone allowed to ban with templates may also ban
        // with custom terms.
        if (!sender.hasPermission(plugin.getConfig().getString("BanSystem.Permission", "muteessentials.ban"))) {
            sender.sendMessage(messages.getWithPrefix("General.NoPermission", viewer));
            return true;
        }

        // Name, at least one reason word and the duration.
        if (args.length < 3) {
            sender.sendMessage(messages.getWithPrefix("BanSystem.CustomBanUsage", viewer));
            return true;
        }

        // The last argument is the duration in seconds; -1 means permanent. Zero, other negatives
        // and non-numbers give the usage text.
        long duration;
        try {
            duration = Long.parseLong(args[args.length - 1]);
        } catch (NumberFormatException e) {
            // A non-number becomes 0, which the check below rejects just like an explicit 0.
            duration = 0L;
        }
        // Example: 3600 and -1 pass, while 0, -2 and "abc" all give the usage text.
        if (duration <= 0 && duration != -1L) {
            sender.sendMessage(messages.getWithPrefix("BanSystem.CustomBanUsage", viewer));
            return true;
        }

        StringBuilder reasonBuilder = new StringBuilder();
        // Arguments 1 through length-2 form the reason, joined by single spaces; for /customban X
        // spam ads 600 the reason is "spam ads".
        for (int i = 1; i < args.length - 1; i++) {
            if (i > 1) {
                reasonBuilder.append(" ");
            }
            reasonBuilder.append(args[i]);
        }
        String reason = reasonBuilder.toString();
        // duration is assigned in both the try and the catch, so it is not effectively final; the
        // lambda needs this copy.
        long banDuration = duration;

        // The plugin's shared BanCommand instance writes the ban, so both commands store entries
        // in the same format.
        plugin.resolveOfflinePlayerAsync(args[0], target -> plugin.getBanCommand().banPlayer(sender, viewer, target,
                target.getName() != null ? target.getName() : args[0], reason, banDuration));
        return true;
    }

    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        List<String> completions = new ArrayList<>();
        // Only the name is completed; reason and duration are free text.
        if (args.length == 1) {
            completions.addAll(plugin.visibleNamesFor(sender));
            String partial = args[0].toLowerCase();
            completions.removeIf(s -> !s.toLowerCase().startsWith(partial));
        }
        return completions;
    }
}
