/*
 * Handles the staff chat command for players with the configured permission. With no arguments it
 * flips the player's UUID in a toggle set held by the plugin. With arguments it joins them into
 * one message and broadcasts it. sendStaffMessage is static and fetches the plugin by name, so it
 * works without a command instance. It delivers to every online player holding the same
 * permission, including the sender if they have it.
 */
package de.pririlor.muteessentials.commands;

import de.pririlor.muteessentials.MuteEssentials;
import de.pririlor.muteessentials.utils.MessageManager;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class StaffChatCommand implements CommandExecutor {
    private final MuteEssentials plugin;

    public StaffChatCommand(MuteEssentials plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        MessageManager messages = plugin.getMessages();
        FileConfiguration config = plugin.getConfig();

        if (!(sender instanceof Player)) {
            sender.sendMessage(messages.getWithPrefix("General.OnlyPlayers"));
            return true;
        }

        Player player = (Player) sender;
        if (!player.hasPermission(config.getString("StaffChat.Permission", "muteessentials.staffchat"))) {
            player.sendMessage(messages.getWithPrefix("General.NoPermission", player));
            return true;
        }
        // The toggle set belongs to the plugin object, so the mode persists across command calls
        // until it is flipped again.
        if (args.length == 0) {
            // TOGGLE-MODE
            if (plugin.getStaffChatToggled().contains(player.getUniqueId())) {
                plugin.getStaffChatToggled().remove(player.getUniqueId());
                player.sendMessage(messages.getWithPrefix("StaffChat.Disabled", player));
            } else {
                plugin.getStaffChatToggled().add(player.getUniqueId());
                player.sendMessage(messages.getWithPrefix("StaffChat.Enabled", player));
            }
            return true;
        }
        // The arguments are rejoined with single spaces to rebuild the typed sentence.
        sendStaffMessage(player, String.join(" ", args));
        return true;
    }

    public static void sendStaffMessage(Player sender, String message) {
        // The plugin is looked up by the name "MuteEssentials" and cast, because a static method
        // has no plugin field.
        MuteEssentials plugin = (MuteEssentials) Bukkit.getPluginManager().getPlugin("MuteEssentials");
        MessageManager messages = plugin.getMessages();
        String permission = plugin.getConfig().getString("StaffChat.Permission", "muteessentials.staffchat");
        // Reading and sending use the same permission, so anyone allowed to send also receives.
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online.hasPermission(permission)) {
                // The format is resolved per recipient, so any viewer-dependent parts can differ.
                // %PLAYER% is replaced before %MESSAGE%, so a message containing the text %PLAYER%
                // stays literal.
                online.sendMessage(messages.get("StaffChat.Format", online)
                        .replace("%PLAYER%", sender.getName())
                        .replace("%MESSAGE%", message));
            }
        }
    }
}
