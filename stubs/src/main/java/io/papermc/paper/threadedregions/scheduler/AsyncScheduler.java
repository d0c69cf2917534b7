/* Stand-in for Paper's AsyncScheduler: runs on the stand-in's worker pool. */
package io.papermc.paper.threadedregions.scheduler;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class AsyncScheduler {

    private final BukkitScheduler scheduler;

    public AsyncScheduler(BukkitScheduler scheduler) { this.scheduler = scheduler; }

    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
        BukkitTask[] ref = new BukkitTask[1];
        // The task receives a cancel that does nothing in this stub, unlike Paper, which passes
        // the running task itself.
        ref[0] = scheduler.runTaskAsynchronously(plugin, () -> task.accept(() -> {}));
        return ref[0]::cancel;
    }

    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long delay, long period, TimeUnit unit) {
        BukkitTask[] ref = new BukkitTask[1];
        ref[0] = scheduler.runTaskTimerAsynchronously(plugin, () -> task.accept(ref[0]::cancel),
                Math.max(0, unit.toMillis(delay) / 50), Math.max(1, unit.toMillis(period) / 50));
        return ref[0]::cancel;
    }
}
