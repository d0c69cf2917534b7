/*
 * Schedules work on the right scheduler: on Folia (StarChat.isFoliaDetected) the global-region and
 * async schedulers, otherwise the Bukkit scheduler. Delays and periods are in ticks. Timers return
 * a TaskWrapper whose cancel stops them on either kind of server.
 */
package com.renvovan.starchat.utils;

import com.renvovan.starchat.StarChat;

import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class FoliaScheduler {

    /** A handle on a scheduled task. */
    public interface TaskWrapper {
        void cancel();
    }

    private FoliaScheduler() {}

    /** Once the plugin is disabled (during onDisable) no scheduler takes tasks, so it runs here. */
    public static void runAsync(StarChat plugin, Runnable task) {
        if (!plugin.isEnabled()) task.run();
        else if (plugin.isFoliaDetected()) Bukkit.getAsyncScheduler().runNow(plugin, t -> task.run());
        else Bukkit.getScheduler().runTaskAsynchronously(plugin, task);
    }

    public static void runSync(StarChat plugin, Runnable task) {
        if (plugin.isFoliaDetected()) Bukkit.getGlobalRegionScheduler().execute(plugin, task);
        else Bukkit.getScheduler().runTask(plugin, task);
    }

    public static TaskWrapper runSyncLater(StarChat plugin, Runnable task, long delayTicks) {
        if (plugin.isFoliaDetected()) {
            return Bukkit.getGlobalRegionScheduler().runDelayed(plugin, t -> task.run(), Math.max(1, delayTicks))::cancel;
        }
        return Bukkit.getScheduler().runTaskLater(plugin, task, delayTicks)::cancel;
    }

    public static TaskWrapper runSyncTimer(StarChat plugin, Runnable task, long delayTicks, long periodTicks) {
        if (plugin.isFoliaDetected()) {
            return Bukkit.getGlobalRegionScheduler().runAtFixedRate(plugin, t -> task.run(),
                    Math.max(1, delayTicks), Math.max(1, periodTicks))::cancel;
        }
        return Bukkit.getScheduler().runTaskTimer(plugin, task, delayTicks, periodTicks)::cancel;
    }

    public static TaskWrapper runAsyncTimer(StarChat plugin, Runnable task, long delayTicks, long periodTicks) {
        if (plugin.isFoliaDetected()) {
            return Bukkit.getAsyncScheduler().runAtFixedRate(plugin, t -> task.run(),
                    delayTicks * 50L, Math.max(1, periodTicks) * 50L, TimeUnit.MILLISECONDS)::cancel;
        }
        return Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, task, delayTicks, periodTicks)::cancel;
    }

    public static void playSoundForPlayer(StarChat plugin, Player player, String sound, float volume, float pitch) {
        runSync(plugin, () -> {
            if (player.isOnline()) player.playSound(player, sound, volume, pitch);
        });
    }

    public static void sendTitleForPlayer(StarChat plugin, Player player, String title, String subtitle,
                                          int fadeIn, int stay, int fadeOut) {
        runSync(plugin, () -> {
            if (player.isOnline()) player.sendTitle(title, subtitle, fadeIn, stay, fadeOut);
        });
    }
}
