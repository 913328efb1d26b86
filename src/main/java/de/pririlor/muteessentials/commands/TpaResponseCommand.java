/*
 * Answers the request waiting for the sender, for /tpaccept and /tpadeny, the commands the buttons
 * sent by TeleportCommand run. It keeps no state: accepting is left to
 * TeleportCommand.handleAccept, and denying works on the map TeleportCommand exposes, so both
 * commands act on the same requests.
 */
package de.pririlor.muteessentials.commands;

import de.pririlor.muteessentials.MuteEssentials;
import de.pririlor.muteessentials.utils.Labels;

import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class TpaResponseCommand implements CommandExecutor {
    private final MuteEssentials plugin;
    private final TeleportCommand teleportCommand;

    public TpaResponseCommand(MuteEssentials plugin, TeleportCommand teleportCommand) {
        this.plugin = plugin;
        this.teleportCommand = teleportCommand;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        label = Labels.plain(label);
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getMessages().getWithPrefix("TPA.OnlyPlayers"));
            return true;
        }

        // Guarded by the same node as /tpa, so a player who cannot send requests cannot answer
        // them either.
        if (!player.hasPermission(teleportCommand.tpaPermission())) {
            player.sendMessage(plugin.getMessages().getWithPrefix("General.NoPermission", player));
            return true;
        }

        // Labels other than these two pass through and return true without doing anything.
        if (label.equalsIgnoreCase("tpaccept")) {
            handleAccept(player);
        } else if (label.equalsIgnoreCase("tpadeny")) {
            handleDeny(player);
        }
        return true;
    }

    private void handleAccept(Player player) {
        teleportCommand.handleAccept(player);
    }

    private void handleDeny(Player player) {
        Map<UUID, UUID> requests = teleportCommand.getTeleportRequests();
        UUID requesterUUID = requests.get(player.getUniqueId());
        if (requesterUUID == null) {
            player.sendMessage(plugin.getMessages().getWithPrefix("TPA.NoRequests", player));
            return;
        }

        // The request is cleared whether or not the requester is online; the requester is told
        // only when Bukkit still finds them.
        teleportCommand.clearRequest(player.getUniqueId());
        player.sendMessage(plugin.getMessages().getWithPrefix("TPA.Denied", player));
        Player requester = Bukkit.getPlayer(requesterUUID);
        if (requester != null) {
            requester.sendMessage(plugin.getMessages().getWithPrefix("TPA.DeniedTarget", requester).replace("%PLAYER%", plugin.nameFor(requester, player)));
        }
    }
}
