/*
 * Runs a random-teleport command. It checks the sender, the permission, whether a search is
 * already running and the per-player cooldown, then chooses a world and starts a chain of location
 * attempts. Each attempt picks a random point in a ring around a configured center and loads that
 * chunk asynchronously. Back on the main thread it tests the surface block and any claim there. A
 * rejected spot schedules the next attempt through retryLater until the try limit is reached. Two
 * UUID-keyed maps carry state between these steps, and both are cleared when the player quits.
 */
package de.pririlor.muteessentials.commands;

import de.pririlor.muteessentials.MuteEssentials;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.jetbrains.annotations.NotNull;

public class RtpCommand implements CommandExecutor, Listener {

    private final MuteEssentials plugin;
    /**
     * Time in milliseconds of the last completed teleport. It is written only inside the warmup
     * completion callback, so a cancelled countdown or a failed search starts no cooldown.
     */
    private final Map<UUID, Long> cooldowns = new HashMap<>();
    /**
     * Marks players whose attempt chain is still running; the only value stored is true. The entry
     * is removed when a spot is accepted, when the tries run out or when the player is found
     * offline.
     */
    private final Map<UUID, Boolean> searching = new HashMap<>();

    public RtpCommand(MuteEssentials plugin) {
        this.plugin = plugin;
    }

    /**
     * Dropping both entries means a player who leaves and rejoins starts with no cooldown and no
     * search flag.
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        cooldowns.remove(event.getPlayer().getUniqueId());
        searching.remove(event.getPlayer().getUniqueId());
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getMessages().getWithPrefix("General.OnlyPlayers"));
            return true;
        }

        FileConfiguration config = plugin.getConfig();
        String perm = config.getString("RTP.Permission", "muteessentials.rtp");
        if (!player.hasPermission(perm)) {
            player.sendMessage(plugin.getMessages().getWithPrefix("General.NoPermission", player));
            return true;
        }

        UUID uuid = player.getUniqueId();
        if (Boolean.TRUE.equals(searching.get(uuid))) {
            player.sendMessage(plugin.getMessages().getWithPrefix("RTP.Searching", player));
            return true;
        }

        // The config value is in seconds, so the default of 120 becomes 120000 ms.
        long cooldownMs = config.getLong("RTP.Cooldown", 120) * 1000L;
        Long last = cooldowns.get(uuid);
        if (last != null && !player.hasPermission(perm + ".ignoreCooldown")) {
            // Example: with a teleport 30 s ago and a 120 s cooldown, remaining is 90000 ms and
            // the message shows 90. Integer division truncates, so 999 ms remaining shows 0.
            long remaining = last + cooldownMs - System.currentTimeMillis();
            if (remaining > 0) {
                player.sendMessage(plugin.getMessages()
                        .getWithPrefix("RTP.Cooldown", player)
                        .replace("%SECONDS%", String.valueOf(remaining / 1000)));
                return true;
            }
        }

        // The default is the player's own world, and an unknown configured name also falls back to
        // it.
        String worldName = config.getString("RTP.World", player.getWorld().getName());
        World world = Bukkit.getWorld(worldName);
        if (world == null) world = player.getWorld();

        int maxTries = config.getInt("RTP.MaxTries", 5);
        player.sendMessage(plugin.getMessages().getWithPrefix("RTP.Searching", player));
        // The flag is set before the first attempt, so repeating the command while the chunk loads
        // only repeats the searching message.
        searching.put(uuid, true);
        tryRandomLocation(player, world, maxTries, 0);
        return true;
    }

    /**
     * The delay comes from config, is clamped to at least zero and defaults to 5 ticks. A delay of
     * zero starts the next attempt directly instead of going through the scheduler.
     */
    private void retryLater(Player player, World world, int maxTries, int attempt) {
        long delay = Math.max(0, plugin.getConfig().getLong("RTP.RetryDelayTicks", 5));
        if (delay == 0) {
            tryRandomLocation(player, world, maxTries, attempt);
            return;
        }
        Bukkit.getScheduler().runTaskLater(plugin, () -> tryRandomLocation(player, world, maxTries, attempt), delay);
    }

    /**
     * Attempts count from 0, so with maxTries 5 attempts 0 to 4 run and attempt 5 sends the
     * failure message. An offline player ends the chain without any message.
     */
    private void tryRandomLocation(Player player, World world, int maxTries, int attempt) {
        if (!player.isOnline()) {
            searching.remove(player.getUniqueId());
            return;
        }
        if (attempt >= maxTries) {
            searching.remove(player.getUniqueId());
            player.sendMessage(plugin.getMessages().getWithPrefix("RTP.Failed", player));
            return;
        }

        FileConfiguration config = plugin.getConfig();
        int minRadius = config.getInt("RTP.MinRadius", 500);
        int maxRadius = config.getInt("RTP.MaxRadius", 5000);
        // The swap keeps nextInt(min, max + 1) valid when the radii are configured backwards.
        // Equal radii give a fixed distance.
        if (minRadius > maxRadius) {
            int tmp = minRadius;
            minRadius = maxRadius;
            maxRadius = tmp;
        }
        int centerX = config.getInt("RTP.CenterX", 0);
        int centerZ = config.getInt("RTP.CenterZ", 0);

        // The angle is whole degrees from 0 to 359. Example: center 0,0 with angle 90 and dist
        // 1000 gives x = 0, because the tiny cosine is truncated by the int cast, and z = 1000.
        int angle = ThreadLocalRandom.current().nextInt(360);
        int dist = ThreadLocalRandom.current().nextInt(minRadius, maxRadius + 1);
        int x = centerX + (int) (Math.cos(Math.toRadians(angle)) * dist);
        int z = centerZ + (int) (Math.sin(Math.toRadians(angle)) * dist);

        // x >> 4 turns a block coordinate into a chunk coordinate with floor semantics, so -1 maps
        // to chunk -1. The callback switches back to the main server thread before reading blocks
        // or teleporting.
        world.getChunkAtAsync(x >> 4, z >> 4).thenAccept(chunk -> {
            Bukkit.getScheduler().runTask(plugin, () -> {
                Location safe = findSafeLocation(world, x, z);
                if (safe == null) {
                    retryLater(player, world, maxTries, attempt + 1);
                    return;
                }
                if (isInClaim(safe)) {
                    retryLater(player, world, maxTries, attempt + 1);
                    return;
                }

                // The search counts as finished once a spot is accepted, before the countdown
                // starts.
                searching.remove(player.getUniqueId());

                String perm = config.getString("RTP.Permission", "muteessentials.rtp");
                // The bypass permission sets the countdown to 0; otherwise it comes from config
                // and defaults to 3.
                int countdown = player.hasPermission(perm + ".ignoreTeleportCountdown") ? 0 : config.getInt("RTP.TeleportCountdown", 3);
                plugin.getWarmups().start(player, countdown, () -> {
                    cooldowns.put(player.getUniqueId(), System.currentTimeMillis());
                    player.teleport(safe);
                    player.sendMessage(plugin.getMessages()
                            .getWithPrefix("RTP.Success", player)
                            .replace("%X%", String.valueOf(safe.getBlockX()))
                            .replace("%Y%", String.valueOf(safe.getBlockY()))
                            .replace("%Z%", String.valueOf(safe.getBlockZ())));
                }, () -> player.sendMessage(plugin.getMessages().getWithPrefix("RTP.TeleportCancelled", player)));
            });
        });
    }

    /**
     * Returns null for any unsuitable column. The Y band starts at the higher of world minimum + 5
     * and 40 and ends at the lower of world maximum - 2 and 200; a world from -64 to 320 gives
     * 40..200. The top block must be solid, with two air blocks above it, and must not be a listed
     * hazard or any material whose name contains LEAVES. The result stands on top of that block,
     * centered at +0.5.
     */
    private Location findSafeLocation(World world, int x, int z) {
        int minY = Math.max(world.getMinHeight() + 5, 40);
        int maxY = Math.min(world.getMaxHeight() - 2, 200);

        int topY = world.getHighestBlockYAt(x, z);
        if (topY < minY || topY > maxY) return null;

        Block ground = world.getBlockAt(x, topY, z);
        Block above1 = world.getBlockAt(x, topY + 1, z);
        Block above2 = world.getBlockAt(x, topY + 2, z);
        if (!ground.getType().isSolid()) return null;
        if (!above1.getType().isAir() || !above2.getType().isAir()) return null;

        Material groundType = ground.getType();
        if (groundType == Material.LAVA || groundType == Material.WATER || groundType == Material.CACTUS
                || groundType == Material.MAGMA_BLOCK || groundType == Material.POWDER_SNOW
                || groundType == Material.FIRE || groundType == Material.CAMPFIRE || groundType == Material.SOUL_CAMPFIRE
                || groundType.name().contains("LEAVES")) {
            return null;
        }

        return new Location(world, x + 0.5, topY + 1, z + 0.5);
    }

    /**
     * With no claim manager, no location counts as claimed.
     */
    private boolean isInClaim(Location loc) {
        if (plugin.getTeamClaimManager() == null) return false;
        return plugin.getTeamClaimManager().findClaimForLocation(loc) != null;
    }

}
