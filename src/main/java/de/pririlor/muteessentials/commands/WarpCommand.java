/*
 * Teleports a player to a named warp stored in the plugin's data file, or lists the stored warps,
 * with tab completion of warp names. The command checks for a player sender, a configurable
 * permission and an argument, then reads the warp's world, coordinates and rotation from the Warps
 * section. It teleports either at once or after a countdown run by the plugin's warmup service,
 * which is handed a success action and a cancel action.
 */
package de.pririlor.muteessentials.commands;

import de.pririlor.muteessentials.MuteEssentials;
import de.pririlor.muteessentials.utils.MessageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WarpCommand implements CommandExecutor, TabCompleter {

    private final MuteEssentials plugin;

    public WarpCommand(MuteEssentials plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label,
            @NotNull String[] args) {

        MessageManager messages = plugin.getMessages();
        FileConfiguration config = plugin.getConfig();
        FileConfiguration data = plugin.getDataManager().getData();

        if (!(sender instanceof Player player)) {
            sender.sendMessage(messages.getWithPrefix("General.OnlyPlayers"));
            return true;
        }

        // The permission node itself is read from config and defaults to muteessentials.warp.
        if (!player.hasPermission(config.getString("Warp.Permission", "muteessentials.warp"))) {
            player.sendMessage(messages.getWithPrefix("General.NoPermission", player));
            return true;
        }

        if (args.length == 0) {
            player.sendMessage(messages.getWithPrefix("Warp.Usage", player));
            return true;
        }

        if (args[0].equalsIgnoreCase("list")) {
            ConfigurationSection warpsSection = data.getConfigurationSection("Warps");

            if (warpsSection == null || warpsSection.getKeys(false).isEmpty()) {
                player.sendMessage(messages.getWithPrefix("Warp.NoWarps", player));
                return true;
            }

            player.sendMessage(messages.getWithPrefix("Warp.ListHeader", player));

            // Color codes written with & in the separator and entry template become section signs
            // before sending; warp names are joined in the order the section returns its keys.
            String separator = messages.get("Warp.ListSeparator", player).replace("&", "§");
            String warpList = String.join(separator, warpsSection.getKeys(false));

            player.sendMessage(messages.get("Warp.ListEntries", player).replace("&", "§").replace("%WARPS%", warpList));
            return true;
        }

        // Names are lowercased before lookup, so /warp Spawn finds a warp stored as spawn but
        // never one stored with capitals.
        String warpName = args[0].toLowerCase();
        String warpPath = "Warps." + warpName;

        if (!data.isSet(warpPath)) {
            player.sendMessage(messages.getWithPrefix("Warp.NotFound", player).replace("%WARP%", warpName));
            player.playSound(player, Sound.BLOCK_NOTE_BLOCK_IRON_XYLOPHONE, 100F, 0);
            return true;
        }

        teleportToWarp(player, warpName, warpPath);

        return true;
    }

    private void teleportToWarp(Player player, String warpName, String warpPath) {

        FileConfiguration config = plugin.getConfig();
        FileConfiguration data = plugin.getDataManager().getData();
        MessageManager messages = plugin.getMessages();

        // A countdown of zero or less teleports instantly; the default is 3.
        int teleportCountdown = config.getInt("Warp.TeleportCountdown", 3);

        Location warpLocation;
        try {
            // The world is looked up by its stored name, and coordinates missing from the data
            // read as 0. A missing or unloaded world leaves the location without a world, which is
            // reported apart from a missing warp; any exception while building it counts as the
            // warp not being found.
            warpLocation = new Location(
                    Bukkit.getWorld(data.getString(warpPath + ".world")),
                    data.getDouble(warpPath + ".x"),
                    data.getDouble(warpPath + ".y"),
                    data.getDouble(warpPath + ".z"),
                    (float) data.getDouble(warpPath + ".yaw"),
                    (float) data.getDouble(warpPath + ".pitch"));

            if (warpLocation.getWorld() == null) {
                player.sendMessage(messages.getWithPrefix("HomeSystem.WorldNotExist", player));
                return;
            }
        } catch (Exception e) {
            player.sendMessage(messages.getWithPrefix("Warp.NotFound", player).replace("%WARP%", warpName));
            return;
        }

        if (teleportCountdown <= 0) {
            player.teleport(warpLocation);
            player.sendMessage(messages.getWithPrefix("Warp.Teleported", player).replace("%WARP%", warpName));
            player.playSound(player, Sound.ENTITY_ENDERMAN_TELEPORT, 100F, 1F);
            return;
        }

        // Teleport, particles, sound and message all run only when the warmup completes, and the
        // second lambda runs when it reports a cancel. The location is built now, so edits to the
        // warp during the countdown do not change the destination.
        plugin.getWarmups().start(player, teleportCountdown, () -> {
            player.teleport(warpLocation);
            player.getWorld().spawnParticle(Particle.PORTAL, warpLocation.clone().add(0, 1, 0), 50, 0.5, 1, 0.5, 0.1);
            player.getWorld().spawnParticle(Particle.REVERSE_PORTAL, warpLocation, 30, 0.5, 1, 0.5, 0.05);
            player.playSound(warpLocation, Sound.ENTITY_ENDERMAN_TELEPORT, 1.0f, 1.2f);
            player.sendMessage(messages.getWithPrefix("Warp.Teleported", player).replace("%WARP%", warpName));
        }, () -> player.sendMessage(messages.getWithPrefix("HomeSystem.TeleportCancelled", player)));
    }

    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {

        // Non-players get null, which leaves completion to the server's default behaviour.
        if (!(sender instanceof Player))
            return null;

        List<String> list = new ArrayList<>();

        FileConfiguration data = plugin.getDataManager().getData();

        // Only the first argument is completed, with list plus every stored warp name filtered by
        // case-insensitive prefix; later arguments get an empty list.
        if (args.length == 1) {
            list.add("list");

            if (data.getConfigurationSection("Warps") != null) {
                list.addAll(data.getConfigurationSection("Warps").getKeys(false));
            }

            return list.stream().filter(entry -> entry.toLowerCase().startsWith(args[0].toLowerCase())).collect(Collectors.toList());
        }

        return list;
    }
}
