/*
 * Saves the player's current position as a named warp in the plugin's data file. After the player
 * and permission checks it requires exactly one argument and lowercases it. It refuses to
 * overwrite an existing entry under Warps.<name>. Otherwise it writes the world name, coordinates,
 * yaw and pitch, and saves the data file at once.
 */
package de.pririlor.muteessentials.commands;

import de.pririlor.muteessentials.MuteEssentials;
import de.pririlor.muteessentials.utils.MessageManager;

import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class SetWarpCommand implements CommandExecutor {

    private final MuteEssentials plugin;

    public SetWarpCommand(MuteEssentials plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        MessageManager messages = plugin.getMessages();
        FileConfiguration config = plugin.getConfig();
        FileConfiguration data = plugin.getDataManager().getData();

        if (!(sender instanceof Player)) {
            sender.sendMessage(messages.getWithPrefix("General.OnlyPlayers"));
            return true;
        }
        Player player = (Player) sender;
        if (!player.hasPermission(config.getString("Warp.SetPermission", "muteessentials.warp.set"))) {
            player.sendMessage(messages.getWithPrefix("General.NoPermission"));
            return true;
        }

        // Exactly one argument is accepted, so a name typed with spaces arrives as several
        // arguments and gets the usage message.
        if (args.length != 1) {
            player.sendMessage(messages.getWithPrefix("Warp.Usage"));
            return true;
        }

        // Lowercasing makes "Shop" and "shop" the same key.
        String warpName = args[0].toLowerCase();
        String warpPath = "Warps." + warpName;

        // Any value already at the warp path blocks creation, so renaming or moving a warp needs
        // its entry removed first.
        if (data.isSet(warpPath)) {
            player.sendMessage(messages.getWithPrefix("Warp.AlreadyExists").replace("%WARP%", warpName));
            player.playSound(player, Sound.BLOCK_NOTE_BLOCK_IRON_XYLOPHONE, 100f, 0f);
            return true;
        }

        // The world is stored by name, so whatever reads the warp back must look the world up by
        // that name.
        data.set(warpPath + ".world", player.getWorld().getName());
        data.set(warpPath + ".x", player.getLocation().getX());
        data.set(warpPath + ".y", player.getLocation().getY());
        data.set(warpPath + ".z", player.getLocation().getZ());
        data.set(warpPath + ".yaw", player.getLocation().getYaw());
        data.set(warpPath + ".pitch", player.getLocation().getPitch());

        // The save happens on every creation, so the warp is written out without waiting for any
        // later save.
        plugin.getDataManager().save();

        player.sendMessage(messages.getWithPrefix("Warp.Created").replace("%WARP%", warpName));
        player.playSound(player, Sound.ENTITY_PLAYER_LEVELUP, 100f, 1f);
        return true;
    }

}
