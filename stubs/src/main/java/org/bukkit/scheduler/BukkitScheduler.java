// Stand-in for Bukkit's BukkitScheduler: tasks on server ticks and on worker threads.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * Only part of Bukkit's scheduler; Bukkit's adds runTaskLaterAsynchronously and others.
 */
public interface BukkitScheduler {
    BukkitTask runTask(Plugin plugin, Runnable task);

    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);

    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);

    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);

    BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period);

    int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period);

    void cancelTask(int taskId);

    void cancelTasks(Plugin plugin);
}
