// Stand-in server's scheduler: sync tasks run on server ticks, async ones on worker threads.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * All tasks live in one map keyed by id; tick advances the tick count, runs due sync tasks in id
 * order on the calling thread and hands due async tasks to daemon worker threads, giving repeating
 * tasks a new due tick and removing one-shot tasks.
 */
public class StandinScheduler implements BukkitScheduler {
    private final AtomicInteger ids = new AtomicInteger();
    private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();
    private final AtomicInteger running = new AtomicInteger();
    private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Standin Async Worker");
        t.setDaemon(true);
        return t;
    });
    private long currentTick;

    final class Task implements BukkitTask {
        final int id = ids.incrementAndGet();
        final Plugin plugin;
        final Runnable runnable;
        final boolean async;
        final long period;
        long nextTick;
        volatile boolean cancelled;

        Task(Plugin plugin, Runnable runnable, boolean async, long delay, long period) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.async = async;
            this.period = period;
            synchronized (StandinScheduler.this) {
                this.nextTick = currentTick + Math.max(async ? 0 : 1, delay);
            }
            tasks.put(id, this);
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            cancelled = true;
            tasks.remove(id);
        }

        void run() {
            try {
                runnable.run();
            } catch (Throwable t) {
                Bukkit.getLogger().log(Level.WARNING, "Task #" + id + " for " + plugin.getName() + " generated an exception", t);
            }
        }
    }

    /** Runs one server tick: every sync task that is due, and starts the due async ones. */
    public void tick() {
        long now;
        synchronized (this) {
            now = ++currentTick;
        }
        List<Task> due = new ArrayList<>();
        for (Task t : tasks.values()) if (t.nextTick <= now) due.add(t);
        due.sort((a, b) -> Integer.compare(a.id, b.id));
        for (Task t : due) {
            if (t.cancelled) continue;
            if (t.period > 0) t.nextTick = now + t.period; else tasks.remove(t.id);
            if (t.async) {
                running.incrementAndGet();
                workers.execute(() -> {
                    try {
                        t.run();
                    } finally {
                        running.decrementAndGet();
                    }
                });
            } else {
                t.run();
            }
        }
    }

    /** Whether no async task runs and no one-shot task waits. */
    public boolean idle() {
        if (running.get() > 0) return false;
        for (Task t : tasks.values()) if (t.period <= 0) return false;
        return true;
    }

    public synchronized long getCurrentTick() {
        return currentTick;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return new Task(plugin, task, false, 0, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return new Task(plugin, task, false, delay, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return new Task(plugin, task, false, delay, Math.max(1, period));
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return new Task(plugin, task, true, 0, 0);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return new Task(plugin, task, true, delay, Math.max(1, period));
    }

    @Override
    public int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) {
        return runTaskTimer(plugin, task, delay, period).getTaskId();
    }

    @Override
    public void cancelTask(int taskId) {
        Task t = tasks.get(taskId);
        if (t != null) t.cancel();
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        for (Task t : tasks.values()) if (t.plugin == plugin) t.cancel();
    }
}
