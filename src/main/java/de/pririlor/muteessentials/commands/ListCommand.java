/*
 * Sends the sender a header with the visible player count and the server's player limit, then
 * either an empty notice or one comma-separated line of names. A player sender sees only the
 * players that plugin.maySee allows, while the console sees everyone.
 */
package de.pririlor.muteessentials.commands;

import de.pririlor.muteessentials.MuteEssentials;
import de.pririlor.muteessentials.utils.MessageManager;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class ListCommand implements CommandExecutor {

    private final MuteEssentials plugin;

    public ListCommand(MuteEssentials plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        MessageManager messages = plugin.getMessages();
        // The console gets a null viewer, which skips the visibility filter and is passed on to
        // the message lookups.
        Player viewer = sender instanceof Player p ? p : null;

        List<String> namen = new ArrayList<>();
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (viewer != null && !plugin.maySee(viewer, online)) continue;
            namen.add(plugin.nameFor(sender, online).replace("&", "§"));
        }
        // Sorting runs after color codes are converted, so a leading code in a name affects the
        // order.
        namen.sort(String.CASE_INSENSITIVE_ORDER);

        sender.sendMessage(messages.getWithPrefix("PlayerList.Header", viewer)
                .replace("%COUNT%", String.valueOf(namen.size()))
                .replace("%MAX%", String.valueOf(Bukkit.getMaxPlayers())));

        if (namen.isEmpty()) {
            sender.sendMessage(messages.get("PlayerList.Empty", viewer));
            return true;
        }

        sender.sendMessage(messages.get("PlayerList.Entries", viewer)
                .replace("%PLAYERS%", String.join("§7, §f", namen)));
        return true;
    }
}
