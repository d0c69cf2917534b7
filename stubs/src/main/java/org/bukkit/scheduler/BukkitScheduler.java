/*
 * Stand-in for Bukkit's scheduler. Time moves only when the host calls tick(): due sync tasks run
 * on the caller's (main) thread, due async tasks go to a worker pool. awaitAsync waits until the
 * pool is idle. A disabled plugin can schedule nothing.
 */
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;

public class BukkitScheduler {

    private final class Task implements BukkitTask {
        final Plugin plugin;
        final Runnable body;
        final long period;
        final boolean async;
        long due;
        volatile boolean cancelled;

        Task(Plugin plugin, Runnable body, long delay, long period, boolean async) {
            if (!plugin.isEnabled()) throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
            this.plugin = plugin;
            this.body = body;
            this.due = currentTick + Math.max(0, delay);
            this.period = period;
            this.async = async;
        }

        public boolean isCancelled() { return cancelled; }
        public void cancel() { cancelled = true; }
    }

    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private final AtomicInteger running = new AtomicInteger();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Server-Async");
        t.setDaemon(true);
        return t;
    });
    private volatile long currentTick;

    private BukkitTask add(Plugin plugin, Runnable body, long delay, long period, boolean async) {
        Task t = new Task(plugin, body, delay, period, async);
        tasks.add(t);
        return t;
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) { return add(plugin, task, 0, -1, false); }
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return add(plugin, task, delay, -1, false); }
    /**
     * A negative period becomes 1 here and repeats every tick; Bukkit runs such a task only once.
     */
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return add(plugin, task, delay, Math.max(1, period), false); }
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) { return add(plugin, task, delay, Math.max(1, period), true); }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        Task t = new Task(plugin, task, 0, -1, true);
        // Starts on the pool at once without waiting for a tick; Bukkit starts it on its next
        // scheduler tick.
        submit(t);
        return t;
    }

    public void cancelTasks(Plugin plugin) {
        for (Task t : tasks) if (t.plugin == plugin) t.cancel();
        tasks.removeIf(t -> t.plugin == plugin);
    }

    /** Advances the clock by one tick and runs what is due. */
    public void tick() {
        currentTick++;
        List<Task> due = new ArrayList<>();
        for (Task t : tasks) if (!t.cancelled && t.due <= currentTick) due.add(t);
        for (Task t : due) {
            if (t.cancelled) continue;
            if (t.period > 0) t.due = currentTick + t.period;
            else tasks.remove(t);
            if (t.async) submit(t);
            else run(t);
        }
        tasks.removeIf(t -> t.cancelled);
    }

    private void submit(Task t) {
        running.incrementAndGet();
        pool.execute(() -> {
            try {
                run(t);
            } finally {
                running.decrementAndGet();
            }
        });
    }

    private void run(Task t) {
        if (t.cancelled || !t.plugin.isEnabled()) return;
        try {
            t.body.run();
        } catch (Throwable e) {
            t.plugin.getLogger().log(java.util.logging.Level.WARNING, "Task threw", e);
        }
    }

    /** Waits until no async task is running. */
    public void awaitAsync() {
        // Gives up silently after ten seconds, so a task still running then is not waited for;
        // Bukkit's scheduler has no such method.
        long end = System.currentTimeMillis() + 10_000;
        while (running.get() > 0 && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
