/*
 * Switches the maintenance flag stored at Maintenance.Enabled in the plugin config. onCommand
 * checks the configurable permission for players, reads the current flag and picks the new state.
 * setMaintenance then saves the config and broadcasts the change. When turning maintenance on, it
 * also kicks online players who lack the bypass permission. The console always passes the
 * permission check.
 */
package de.pririlor.muteessentials.commands;

import de.pririlor.muteessentials.MuteEssentials;
import de.pririlor.muteessentials.utils.MessageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MaintenanceCommand implements CommandExecutor, TabCompleter {

    private final MuteEssentials plugin;

    public MaintenanceCommand(MuteEssentials plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        MessageManager messages = plugin.getMessages();
        FileConfiguration config = plugin.getConfig();
        Player viewer = sender instanceof Player p ? p : null;

        if (viewer != null && !viewer.hasPermission(config.getString("Maintenance.Permission", "muteessentials.maintenance"))) {
            viewer.sendMessage(messages.getWithPrefix("General.NoPermission", viewer));
            return true;
        }

        boolean currentState = config.getBoolean("Maintenance.Enabled", false);

        // With no argument the current state is flipped, so repeated use alternates between on and
        // off.
        if (args.length == 0) {
            setMaintenance(!currentState, config, messages, sender);
            return true;
        }

        // on and off match ignoring case; asking for the state already set only reports it,
        // without saving or broadcasting.
        if (args[0].equalsIgnoreCase("on")) {
            if (currentState) {
                sender.sendMessage(messages.getWithPrefix("Maintenance.AlreadyEnabled", viewer));
                return true;
            }
            setMaintenance(true, config, messages, sender);
            return true;
        }

        if (args[0].equalsIgnoreCase("off")) {
            if (!currentState) {
                sender.sendMessage(messages.getWithPrefix("Maintenance.AlreadyDisabled", viewer));
                return true;
            }
            setMaintenance(false, config, messages, sender);
            return true;
        }

        // Any other first argument shows the usage text and changes nothing.
        sender.sendMessage(messages.getWithPrefix("Maintenance.Usage", viewer));
        return true;
    }

    /**
     * Saves the flag first and then announces it, so players who are about to be kicked still
     * receive the broadcast.
     */
    private void setMaintenance(boolean enabled, FileConfiguration config, MessageManager messages, CommandSender actor) {
        config.set("Maintenance.Enabled", enabled);
        plugin.saveConfig();

        Bukkit.broadcastMessage(messages.getWithPrefix(enabled ? "Maintenance.Enabled" : "Maintenance.Disabled"));

        if (enabled) {
            String bypassPermission = config.getString("Maintenance.BypassPermission", "muteessentials.maintenance.bypass");
            String discord = config.getString("General.DiscordURL", "https://discord.gg/yourserver");

            for (Player online : Bukkit.getOnlinePlayers()) {
                // The player who ran the command is never kicked, even without the bypass
                // permission; a console actor equals no player, so it spares no one.
                if (online.equals(actor) || online.hasPermission(bypassPermission)) continue;

                // The kick text is resolved for each player, with %DISCORD% taken from
                // General.DiscordURL.
                String kickMessage = plugin.getMessages().get("Maintenance.KickMessage", online)
                        .replace("%DISCORD%", discord);
                online.kick(Component.text(kickMessage));
            }
        }
    }

    @Nullable
    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        List<String> list = new ArrayList<>();

        if (args.length == 1) {
            list.add("on");
            list.add("off");
            // Suggests on and off by a prefix match that ignores case; other positions get an
            // empty list.
            return list.stream()
                    .filter(entry -> entry.toLowerCase().startsWith(args[0].toLowerCase()))
                    .collect(Collectors.toList());
        }
        return list;
    }
}
