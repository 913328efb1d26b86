/*
 * Runs a per-player teleport countdown as a scheduler task that fires every tick, shows progress
 * on the action bar and calls onComplete once the time is up. The warmup is cancelled with
 * onCancel if the player's x, y or z changes. It is cancelled without any callback if the player
 * takes damage, quits or starts another warmup. tasks maps each player to the id of their running
 * task, and cancel removes that id before stopping it, so hasPending is false once a warmup has
 * ended in any way.
 */
package de.pririlor.muteessentials.utils;

import de.pririlor.muteessentials.MuteEssentials;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Manages teleport warmup countdowns via ActionBar with move and damage detection.
 */
public class TeleportWarmupManager implements Listener {

    private final MuteEssentials plugin;
    /**
     * Holds at most one task id per player, because start cancels any existing warmup first.
     */
    private final Map<UUID, Integer> tasks = new HashMap<>();

    public TeleportWarmupManager(MuteEssentials plugin) {
        this.plugin = plugin;
    }

    public void start(Player player, int seconds, Runnable onComplete, Runnable onCancel) {
        UUID uuid = player.getUniqueId();
        cancel(uuid);

        // A zero or negative delay runs onComplete immediately and synchronously, with no effects
        // and no task.
        if (seconds <= 0) {
            onComplete.run();
            return;
        }

        MessageManager messages = plugin.getMessages();
        // The tick counter is kept in a one-element array so the anonymous Runnable can decrement
        // it; a 3-second warmup starts at 60.
        final int[] timeLeft = {seconds * 20}; // 20 ticks per second
        // Records where the warmup began. Only its x, y and z are compared later, so turning the
        // head does not cancel the warmup.
        final Location startLoc = player.getLocation().clone();

        int taskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, new Runnable() {
            @Override
            public void run() {
                // A player who has left is stopped here without calling either callback.
                if (!player.isOnline()) {
                    cancel(uuid);
                    return;
                }

                // With 3 seconds, the task sees counter values 60 down to 1 and completes on its
                // 61st run, when the counter reaches 0.
                if (timeLeft[0] <= 0) {
                    player.sendActionBar(messages.get("Teleport.ActionBarSuccess", player));
                    // Add some particles on success
                    player.getWorld().spawnParticle(Particle.PORTAL, player.getLocation().add(0, 1, 0), 50, 0.5, 1, 0.5, 0.1);
                    player.playSound(player.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 1f, 1f);
                    
                    // The task is cancelled before onComplete runs, so hasPending is already false
                    // inside the callback.
                    cancel(uuid);
                    onComplete.run();
                    return;
                }

                // Check movement
                if (startLoc.getX() != player.getLocation().getX() || 
                    startLoc.getY() != player.getLocation().getY() || 
                    startLoc.getZ() != player.getLocation().getZ()) {
                    
                    // Any change in exact x, y or z, even a fraction of a block, stops the task
                    // and then calls onCancel.
                    player.sendActionBar(messages.get("Teleport.ActionBarCancelled", player));
                    player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1f, 0.5f);
                    cancel(uuid);
                    onCancel.run();
                    return;
                }

                // Update ActionBar every 20 ticks (1 second)
                if (timeLeft[0] % 20 == 0) {
                    int currentSeconds = timeLeft[0] / 20;
                    if (currentSeconds >= 1) {
                        String filledDots = "⬤".repeat(currentSeconds);
                        String emptyDots = "○".repeat(seconds - currentSeconds);
                        
                        player.sendActionBar(messages.get("Teleport.ActionBarCountdown", player)
                                .replace("%SECONDS%", String.valueOf(currentSeconds))
                                .replace("%DOTS%", filledDots)
                                .replace("%EMPTY%", emptyDots));
                        
                        // Play a soft countdown sound
                        player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_HAT, 1f, 1f + (0.1f * (seconds - currentSeconds)));
                        
                        // Add some fancy particles around the player
                        player.getWorld().spawnParticle(Particle.PORTAL, player.getLocation().add(0, 1, 0), 5, 0.3, 0.5, 0.3, 0.01);
                    }
                }

                timeLeft[0]--;
            }
        }, 0L, 1L);

        tasks.put(uuid, taskId);
    }

    public boolean hasPending(UUID uuid) {
        return tasks.containsKey(uuid);
    }

    public void cancel(UUID uuid) {
        Integer taskId = tasks.remove(uuid);
        if (taskId != null) {
            Bukkit.getScheduler().cancelTask(taskId);
        }
    }

    // MONITOR with ignoreCancelled: damage that another plugin cancelled was not taken.
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player)) return;
        Player player = (Player) event.getEntity();
        // Only players with a pending warmup are affected, and the CancelOnDamage setting, on by
        // default, can turn this off.
        if (!hasPending(player.getUniqueId())) return;
        if (!plugin.getConfig().getBoolean("Teleport.CancelOnDamage", true)) return;

        // Cancel on ANY damage
        cancel(player.getUniqueId());
        player.sendActionBar(plugin.getMessages().get("Teleport.ActionBarCancelled", player));
        player.sendMessage(plugin.getMessages().getWithPrefix("Teleport.CancelledDamage", player));
        player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1f, 0.5f);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Stops the task so it does not keep running for a player who is gone; no callback runs.
        cancel(event.getPlayer().getUniqueId());
    }
}
