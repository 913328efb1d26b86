/*
 * Lets a player switch off incoming teleport requests (/tptoggle) or private messages (any other
 * label routed here), stored through plugin.setToggle under the key "tpa" or "msg". The label also
 * picks the config section used for the permission node and message keys, so both commands share
 * one flow. With no argument the current setting flips; "on" or "off" sets it outright.
 */
package de.pririlor.muteessentials.commands;

import de.pririlor.muteessentials.MuteEssentials;
import de.pririlor.muteessentials.utils.Labels;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ToggleCommand implements CommandExecutor, TabCompleter {
    private final MuteEssentials plugin;

    public ToggleCommand(MuteEssentials plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getMessages().getWithPrefix("General.OnlyPlayers"));
            return true;
        }

        boolean teleport = Labels.plain(label).equals("tptoggle");
        String key = teleport ? "tpa" : "msg";
        String section = teleport ? "TPA" : "Msg";
        // Uses the same config key and default as TeleportCommand.tpaPermission, so only players
        // who may use /tpa can toggle it.
        String permission = teleport
                ? plugin.getConfig().getString("TPA.Permission", "muteessentials.tpa")
                : plugin.getConfig().getString("Msg.Permission", "muteessentials.msg");
        if (!player.hasPermission(permission)) {
            player.sendMessage(plugin.getMessages().getWithPrefix("General.NoPermission", player));
            return true;
        }

        boolean enabled;
        boolean current = teleport ? plugin.acceptsTeleportRequests(player) : plugin.acceptsPrivateMessages(player);
        // Only the first argument counts; Locale.ROOT keeps "ON" and "Off" matching whatever the
        // server's default locale is. Any other word shows the usage text and changes nothing.
        if (args.length >= 1) {
            String arg = args[0].toLowerCase(Locale.ROOT);
            if (arg.equals("on")) {
                enabled = true;
            } else if (arg.equals("off")) {
                enabled = false;
            } else {
                player.sendMessage(plugin.getMessages().getWithPrefix(section + ".ToggleUsage", player));
                return true;
            }
        } else {
            // Example: /tptoggle with no argument while requests are accepted gives enabled =
            // false and the message "TPA.ToggleDisabled".
            enabled = !current;
        }

        plugin.setToggle(player, key, enabled);
        player.sendMessage(plugin.getMessages().getWithPrefix(section + (enabled ? ".ToggleEnabled" : ".ToggleDisabled"), player));
        return true;
    }

    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        List<String> out = new ArrayList<>();
        if (args.length == 1) {
            // Offers "on" and "off" by prefix, so an empty argument lists both and "o" also lists
            // both.
            String partial = args[0].toLowerCase(Locale.ROOT);
            for (String option : new String[]{"on", "off"}) {
                if (option.startsWith(partial)) out.add(option);
            }
        }
        return out;
    }
}
