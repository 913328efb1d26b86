/*
 * Handles a command that removes a named warp from the plugin's data file, and suggests existing
 * warp names while a player types. onCommand checks three things in order: the sender is a player,
 * the sender holds the warp permission, and exactly one argument was given. It then deletes the
 * entry under Warps.<name> and saves at once. Each failing check sends its own message and
 * returns. onTabComplete reads the same Warps section, so a deletion shows up in suggestions
 * straight away.
 */
package de.pririlor.muteessentials.commands;

import de.pririlor.muteessentials.MuteEssentials;
import de.pririlor.muteessentials.utils.MessageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DelWarpCommand implements CommandExecutor, TabCompleter {

    private final MuteEssentials plugin;

    public DelWarpCommand(MuteEssentials plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        MessageManager messages = plugin.getMessages();
        FileConfiguration config = plugin.getConfig();
        FileConfiguration data = plugin.getDataManager().getData();
        if (sender instanceof Player player) {
            // Deleting is gated by the node configured at Warp.SetPermission, defaulting to
            // muteessentials.warp.set.
            if (player.hasPermission(config.getString("Warp.SetPermission", "muteessentials.warp.set"))) {
                if (args.length == 1) {
                    // The name is lowercased before the lookup, so /delwarp Spawn and /delwarp
                    // spawn both target the path Warps.spawn.
                    String warpName = args[0].toLowerCase();
                    String warpPath = "Warps." + warpName;
                    if (data.isSet(warpPath)) {
                        // Setting the path to null removes the whole warp subsection, and saving
                        // right after keeps the file in step with memory.
                        data.set(warpPath, null);
                        plugin.getDataManager().save();
                        player.sendMessage(messages.getWithPrefix("Warp.Deleted").replace("%WARP%", warpName));
                        player.playSound(player, Sound.ENTITY_PLAYER_LEVELUP, 100, 1);
                    } else {
                        player.sendMessage(messages.getWithPrefix("Warp.NotFound").replace("%WARP%", warpName));
                        player.playSound(player, Sound.BLOCK_NOTE_BLOCK_IRON_XYLOPHONE, 100, 0);
                        return true;
                    }
                } else {
                    player.sendMessage(messages.getWithPrefix("Warp.Usage"));
                    return true;
                }
            } else {
                player.sendMessage(messages.getWithPrefix("General.NoPermission"));
                return true;
            }
        } else {
            sender.sendMessage(messages.getWithPrefix("General.OnlyPlayers"));
            return true;
        }
        // Reached only after a successful deletion, because every other branch has already
        // returned.
        return true;
    }

    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        if (!(sender instanceof Player)) {
            return null;
        }

        List<String> list = new ArrayList<>();
        FileConfiguration data = plugin.getDataManager().getData();

        // Suggestions are given only for the first argument and only when a Warps section exists.
        // The prefix match ignores case, so typing 'SP' would suggest a warp named 'spawn'.
        if (args.length == 1 && data.getConfigurationSection("Warps") != null) {
            list.addAll(data.getConfigurationSection("Warps").getKeys(false));
            return list.stream()
                    .filter(entry -> entry.toLowerCase().startsWith(args[0].toLowerCase()))
                    .collect(Collectors.toList());
        }
        return list;
    }
}
