/* Stand-in for Paper's GlobalRegionScheduler: runs on the stand-in's main-thread ticks. */
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class GlobalRegionScheduler {

    private final BukkitScheduler scheduler;

    public GlobalRegionScheduler(BukkitScheduler scheduler) { this.scheduler = scheduler; }

    public void execute(Plugin plugin, Runnable run) { scheduler.runTask(plugin, run); }

    /**
     * A delay below one tick is passed on unchecked here, unlike Paper, which rejects it.
     */
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
        BukkitTask[] ref = new BukkitTask[1];
        ref[0] = scheduler.runTaskLater(plugin, () -> task.accept(ref[0]::cancel), delayTicks);
        return ref[0]::cancel;
    }

    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long delay, long period) {
        BukkitTask[] ref = new BukkitTask[1];
        ref[0] = scheduler.runTaskTimer(plugin, () -> task.accept(ref[0]::cancel), delay, period);
        return ref[0]::cancel;
    }
}
