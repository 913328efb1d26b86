/*
 * Toggles whether a player is vanished, recorded through the plugin's add/removeVanished, and
 * applies it to who can see that player. Online players with the see-vanished permission keep
 * seeing the player and get no fake messages; everyone else has the player hidden or shown and
 * gets a fake leave or join line. The player always gets a confirmation.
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

public class VanishCommand implements CommandExecutor {
    private final MuteEssentials plugin;

    public VanishCommand(MuteEssentials plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        FileConfiguration config = plugin.getConfig();
        MessageManager messages = plugin.getMessages();

        if (!(sender instanceof Player player)) {
            sender.sendMessage(messages.getWithPrefix("Vanish.OnlyPlayers"));
            return true;
        }

        if (!player.hasPermission(config.getString("Vanish.Permission", "muteessentials.vanish"))) {
            player.sendMessage(messages.getWithPrefix("General.NoPermission"));
            return true;
        }

        // Read once per call; holders of this node are skipped in every loop below.
        String seeVanishedPerm = config.getString("Vanish.SeeVanishedPermission", "muteessentials.vanish.see");

        if (plugin.isVanished(player.getUniqueId())) {
            plugin.removeVanished(player.getUniqueId());

            // Shows the player to everyone online, including those who could already see them;
            // showPlayer with the plugin as owner undoes hidePlayer(plugin, player) from the
            // vanish branch.
            for (Player online : Bukkit.getOnlinePlayers()) {
                online.showPlayer(plugin, player);
            }

            for (Player online : Bukkit.getOnlinePlayers()) {
                if (online.equals(player) || online.hasPermission(seeVanishedPerm)) {
                    continue;
                }
                // Uses get, not getWithPrefix, so the fake line carries no plugin prefix; the name
                // is formatted per viewer by nameFor.
                online.sendMessage(messages.get("Vanish.FakeJoin", online)
                        .replace("%PLAYER%", plugin.nameFor(online, player)));
            }

            player.sendMessage(messages.getWithPrefix("Vanish.Disabled"));
        } else {
            // The state is recorded before hiding, so the vanished set already holds the player
            // while the loops run.
            plugin.addVanished(player.getUniqueId());

            for (Player online : Bukkit.getOnlinePlayers()) {
                if (online.equals(player) || online.hasPermission(seeVanishedPerm)) {
                    continue;
                }
                // Only players online now are hidden from; the see-permission check above keeps
                // staff able to see the vanished player.
                online.hidePlayer(plugin, player);
            }

            for (Player online : Bukkit.getOnlinePlayers()) {
                if (online.equals(player) || online.hasPermission(seeVanishedPerm)) {
                    continue;
                }
                online.sendMessage(messages.get("Vanish.FakeLeave", online)
                        .replace("%PLAYER%", plugin.nameFor(online, player)));
            }

            player.sendMessage(messages.getWithPrefix("Vanish.Enabled"));
        }
        return true;
    }
}
