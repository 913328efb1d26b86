/*
 * Serves both setting and using the spawn point, chosen by the command's registered name. setspawn
 * writes the player's location under Spawn.* and saves it. Any other name checks the use
 * permission and that a spawn exists, then calls teleportToSpawn. That method rebuilds the
 * Location from the stored values and either teleports at once or hands over to the warmup manager
 * with success and cancel callbacks.
 */
package de.pririlor.muteessentials.commands;

import de.pririlor.muteessentials.MuteEssentials;
import de.pririlor.muteessentials.utils.MessageManager;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class SpawnCommand implements CommandExecutor {

    private final MuteEssentials plugin;

    public SpawnCommand(MuteEssentials plugin) {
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

        // command.getName() is the registered name rather than the typed alias, and the comparison
        // ignores case.
        if (command.getName().equalsIgnoreCase("setspawn")) {
            if (!player.hasPermission(config.getString("Spawn.SetPermission", "muteessentials.spawn.set"))) {
                player.sendMessage(messages.getWithPrefix("General.NoPermission", player));
                return true;
            }

            data.set("Spawn.world", player.getWorld().getName());
            data.set("Spawn.x", player.getLocation().getX());
            data.set("Spawn.y", player.getLocation().getY());
            data.set("Spawn.z", player.getLocation().getZ());
            data.set("Spawn.yaw", player.getLocation().getYaw());
            data.set("Spawn.pitch", player.getLocation().getPitch());

            plugin.getDataManager().save();

            player.sendMessage(messages.getWithPrefix("Spawn.Set", player));
            player.playSound(player, Sound.ENTITY_PLAYER_LEVELUP, 100f, 1f);
            return true;
        }

        // The use permission is checked only on this path; setspawn has its own permission above.
        if (!player.hasPermission(config.getString("Spawn.Permission", "muteessentials.spawn"))) {
            player.sendMessage(messages.getWithPrefix("General.NoPermission", player));
            return true;
        }

        // Only the world key is checked here; missing coordinates read back as 0.0 through
        // getDouble.
        if (!data.isSet("Spawn.world")) {
            player.sendMessage(messages.getWithPrefix("Spawn.NotSet", player));
            return true;
        }

        teleportToSpawn(player);
        return true;
    }

    /**
     * This method is public and performs no permission or existence checks itself, so a caller
     * goes straight to building the location and teleporting.
     */
    public void teleportToSpawn(Player player) {
        FileConfiguration config = plugin.getConfig();
        FileConfiguration data = plugin.getDataManager().getData();
        MessageManager messages = plugin.getMessages();

        Location spawnLocation;
        try {
            spawnLocation = new Location(
                    Bukkit.getWorld(data.getString("Spawn.world")),
                    data.getDouble("Spawn.x"),
                    data.getDouble("Spawn.y"),
                    data.getDouble("Spawn.z"),
                    (float) data.getDouble("Spawn.yaw"),
                    (float) data.getDouble("Spawn.pitch")
            );
            // A stored world that is not currently loaded leaves the location without a world.
            // That case, like any exception thrown while building the location, is reported as an
            // unset spawn.
            if (spawnLocation.getWorld() == null) {
                player.sendMessage(messages.getWithPrefix("Spawn.NotSet", player));
                return;
            }
        } catch (Exception e) {
            player.sendMessage(messages.getWithPrefix("Spawn.NotSet", player));
            return;
        }

        // The countdown defaults to 3. A value of zero or less teleports immediately, skipping the
        // warmup and the particle effects.
        int teleportCountdown = config.getInt("Spawn.TeleportCountdown", 3);
        if (teleportCountdown <= 0) {
            player.teleport(spawnLocation);
            player.sendMessage(messages.getWithPrefix("Spawn.Teleported", player));
            player.playSound(player, Sound.ENTITY_ENDERMAN_TELEPORT, 100f, 1f);
            return;
        }

        plugin.getWarmups().start(player, teleportCountdown,
                () -> {
                    player.teleport(spawnLocation);
                    // The portal particles are centered one block above the destination, roughly
                    // at body height.
                    player.getWorld().spawnParticle(Particle.PORTAL, spawnLocation.clone().add(0, 1, 0), 50, 0.5, 1, 0.5, 0.1);
                    player.getWorld().spawnParticle(Particle.REVERSE_PORTAL, spawnLocation, 30, 0.5, 1, 0.5, 0.05);
                    player.playSound(spawnLocation, Sound.ENTITY_ENDERMAN_TELEPORT, 1f, 1.2f);

                    player.sendMessage(messages.getWithPrefix("Spawn.Teleported", player));
                },
                () -> player.sendMessage(messages.getWithPrefix("HomeSystem.TeleportCancelled", player))
        );
    }

}
