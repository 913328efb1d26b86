/*
 * Opens the admin menu for a player who holds muteessentials.admin; any other sender gets a
 * message and nothing opens. The command always returns true, so the usage text from the command
 * definition is never shown.
 */
package de.pririlor.muteessentials.commands;

import de.pririlor.muteessentials.MuteEssentials;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * /admingui opens the admin menu's main screen.
 */
public class AdminGUICommand implements CommandExecutor {
    private final MuteEssentials plugin;

    public AdminGUICommand(MuteEssentials plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // Any sender that is not a player is turned away first, since the menu can only open for a
        // Player; that reply uses the default language.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getMessages().getWithPrefix("General.OnlyPlayers"));
            return true;
        }

        // AdminGUI itself checks no permission, so this is the only gate to every admin screen.
        if (!player.hasPermission("muteessentials.admin")) {
            player.sendMessage(plugin.getMessages().getWithPrefix("General.NoPermission", player));
            return true;
        }

        plugin.getAdminGUI().openMain(player);
        return true;
    }
}
