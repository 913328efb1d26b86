/*
 * Opens the injected StatsGUI for the sending player, showing either their own statistics or those
 * of an online player they may see. A single StatsGUI is passed in and kept in a field, so every
 * /stats call uses that one instance.
 */
package de.pririlor.muteessentials.commands;

import de.pririlor.muteessentials.MuteEssentials;
import de.pririlor.muteessentials.gui.StatsGUI;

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
 * /stats [player] opens the stats menu for the sender or for another online player.
 */
public class StatsCommand implements CommandExecutor, TabCompleter {

    private final MuteEssentials plugin;
    private final StatsGUI statsGUI;

    public StatsCommand(MuteEssentials plugin, StatsGUI statsGUI) {
        this.plugin = plugin;
        this.statsGUI = statsGUI;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // Only players can be viewers, since the result is a menu.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getMessages().getWithPrefix("General.OnlyPlayers"));
            return true;
        }

        // Statistics are read from the live player, so only online players can be shown. A
        // vanished player the viewer may not see counts as not found.
        Player target = args.length == 0 ? player : plugin.resolvePlayer(args[0]);
        if (target == null || !plugin.maySee(player, target)) {
            player.sendMessage(plugin.getMessages().getWithPrefix("General.PlayerNotFound", player));
            return true;
        }

        // The viewer comes first, the player whose data is shown second.
        statsGUI.open(player, target);
        return true;
    }

    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        List<String> completions = new ArrayList<>();
        // Only the first argument is completed; onCommand ignores any further arguments.
        if (args.length == 1) {
            completions.addAll(plugin.visibleNamesFor(sender));
            String partial = args[0].toLowerCase();
            completions.removeIf(s -> !s.toLowerCase().startsWith(partial));
        }
        return completions;
    }
}
