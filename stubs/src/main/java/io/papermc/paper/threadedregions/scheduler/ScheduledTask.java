/* Stand-in for Paper's ScheduledTask, backed by the stand-in Bukkit scheduler. */
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {

    void cancel();
}
