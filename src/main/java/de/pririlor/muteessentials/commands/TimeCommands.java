/*
 * Sets the time of day or the weather in one world, choosing the action from the command label
 * after Labels.plain; arguments are ignored. A player changes their own world, and the console
 * changes the first world in Bukkit's list.
 */
package de.pririlor.muteessentials.commands;

import de.pririlor.muteessentials.MuteEssentials;
import de.pririlor.muteessentials.utils.Labels;
import de.pririlor.muteessentials.utils.MessageManager;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class TimeCommands implements CommandExecutor {
    private final MuteEssentials plugin;

    public TimeCommands(MuteEssentials plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        label = Labels.plain(label);
        FileConfiguration config = plugin.getConfig();
        MessageManager messages = plugin.getMessages();

        // The node comes from Time.Permission, with muteessentials.time when the key is unset.
        if (!sender.hasPermission(config.getString("Time.Permission", "muteessentials.time"))) {
            sender.sendMessage(messages.getWithPrefix("General.NoPermission"));
            return true;
        }

        World world;
        if (sender instanceof Player) {
            world = ((Player) sender).getWorld();
        } else {
            // The console has no location of its own, so it acts on the first world Bukkit lists.
            world = Bukkit.getWorlds().get(0);
        }

        if (world == null) {
            sender.sendMessage(messages.getWithPrefix("TimeSystem.WorldNotFound"));
            return true;
        }

        switch (label.toLowerCase()) {
            case "day":
                // World time counts ticks in a 24000-tick day; 1000 and 18000 are the values
                // vanilla /time set day and /time set midnight use.
                world.setTime(1000);
                sender.sendMessage(messages.getWithPrefix("TimeSystem.DaySet"));
                return true;
            case "night":
                world.setTime(18000);
                sender.sendMessage(messages.getWithPrefix("TimeSystem.NightSet"));
                return true;
            case "weatherclear":
            case "wc":
            case "sun":
                // Both weather flags are written on every branch so no earlier rain or thunder
                // state carries over.
                world.setStorm(false);
                world.setThundering(false);
                // 6000 ticks is five minutes at 20 ticks per second before the server's own
                // weather cycle takes over again.
                world.setWeatherDuration(6000);
                sender.sendMessage(messages.getWithPrefix("TimeSystem.WeatherClear"));
                return true;
            case "rain":
                world.setStorm(true);
                world.setThundering(false);
                world.setWeatherDuration(6000);
                sender.sendMessage(messages.getWithPrefix("TimeSystem.RainSet"));
                return true;
            case "thunder":
                world.setStorm(true);
                world.setThundering(true);
                world.setWeatherDuration(6000);
                sender.sendMessage(messages.getWithPrefix("TimeSystem.ThunderSet"));
                return true;
            // Labels without a case do nothing and still return true, so Bukkit prints no usage
            // text.
            default:
                return true;
        }
    }
}
