/*
 * Tracks chat-filter infraction points per player in memory, fires configured actions when
 * thresholds are reached, and mirrors this state to the database. Three maps keyed by player UUID
 * hold the points, the time of the last infraction and the action keys that have already fired.
 * addPoints updates the maps and saves them; loadPlayerState and savePlayerState move them between
 * memory and the database. A repeating task started in the constructor forgets players whose last
 * infraction is older than the reset window. Messages and commands from actions are sent through
 * the sync scheduler.
 */
package com.renvovan.starchat.managers;

import com.renvovan.starchat.StarChat;
import com.renvovan.starchat.utils.ColorUtils;
import com.renvovan.starchat.utils.FoliaScheduler;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public class PointsManager {

    private final StarChat plugin;
    private final Map<UUID, Integer> playerPoints = new HashMap<>();
    private final Map<UUID, Long> lastInfraction = new HashMap<>();
    private final Map<UUID, Set<String>> triggeredActions = new HashMap<>();

    public PointsManager(StarChat plugin) {
        this.plugin = plugin;
        startCleanupTask();
    }

    /**
     * Reads the database off the main thread, then applies the result in a sync task. Only
     * non-zero values and non-empty sets are stored, so an empty saved state leaves any existing
     * entries untouched.
     */
    public void loadPlayerState(UUID uuid) {
        FileConfiguration config = plugin.getConfigManager().getChatFilterConfig();
        if (!config.getBoolean("actions-and-points.persist-across-sessions", true)) return;
        FoliaScheduler.runAsync(plugin, () -> {
            Object[] state = plugin.getDatabaseManager().loadFilterState(uuid);
            // The state array holds the points at index 0, the last infraction time in millis at
            // index 1 and the fired action keys at index 2.
            int pts = (int) state[0];
            long lastMs = (long) state[1];
            @SuppressWarnings("unchecked")
            Set<String> triggered = (Set<String>) state[2];
            FoliaScheduler.runSync(plugin, () -> {
                if (pts > 0) playerPoints.put(uuid, pts);
                if (lastMs > 0) lastInfraction.put(uuid, lastMs);
                if (!triggered.isEmpty()) triggeredActions.put(uuid, triggered);
            });
        });
    }

    public void savePlayerState(UUID uuid) {
        FileConfiguration config = plugin.getConfigManager().getChatFilterConfig();
        if (!config.getBoolean("actions-and-points.persist-across-sessions", true)) return;
        int pts = playerPoints.getOrDefault(uuid, 0);
        long lastMs = lastInfraction.getOrDefault(uuid, 0L);
        Set<String> triggered = triggeredActions.getOrDefault(uuid, Collections.emptySet());
        // The fired-action set is copied, so the database call gets a snapshot rather than the
        // live set.
        plugin.getDatabaseManager().saveFilterState(uuid, pts, lastMs, new HashSet<>(triggered));
    }

    /**
     * Points and the infraction record are stored even when actions-and-points.enabled is false;
     * that switch only stops the warnings and actions.
     */
    public void addPoints(Player player, String rule, int points, String message) {
        UUID uuid = player.getUniqueId();
        int current = playerPoints.getOrDefault(uuid, 0) + points;
        playerPoints.put(uuid, current);
        lastInfraction.put(uuid, System.currentTimeMillis());

        plugin.getDatabaseManager().addInfraction(uuid, rule, points, message);

        FileConfiguration config = plugin.getConfigManager().getChatFilterConfig();
        if (!config.getBoolean("actions-and-points.enabled", true)) return;

        if (config.getBoolean("actions-and-points.notify-player.enabled", true)) {
            int threshold = config.getInt("actions-and-points.notify-player.threshold", 10);
            // Once the total reaches the threshold, the warning repeats on every infraction, not
            // only when the threshold is first crossed.
            if (current >= threshold) {
                String notifyMsg = config.getString("actions-and-points.notify-player.message",
                        "&#EEA7B9⚠ Warning: You have accumulated &#F2E8DC%points% &#EEA7B9infraction points.")
                        .replace("%points%", String.valueOf(current));
                FoliaScheduler.runSync(plugin, () -> {
                    if (player.isOnline()) player.sendMessage(ColorUtils.colorize(notifyMsg));
                });
            }
        }

        ConfigurationSection actions = config.getConfigurationSection("actions-and-points.actions-when-points-reached");
        if (actions == null) return;

        Set<String> triggered = triggeredActions.computeIfAbsent(uuid, k -> new HashSet<>());
        String winnerKey = null;
        int winnerRequired = -1;
        boolean winnerOnce = true;

        // Pick the reached action with the highest requirement that is still eligible
        for (String key : actions.getKeys(false)) {
            int required = actions.getInt(key + ".points-required", 100);
            boolean onceOnly = actions.getBoolean(key + ".once-only", true);
            // Ties keep the first key seen, because the comparison is strict. Only one action runs
            // per call. Example: with warn at 10 and mute at 50, a jump from 5 to 60 runs only
            // mute and leaves warn unmarked, so warn runs on the next infraction.
            if (current >= required && !(onceOnly && triggered.contains(key))) {
                if (required > winnerRequired) {
                    winnerRequired = required;
                    winnerKey = key;
                    winnerOnce = onceOnly;
                }
            }
        }

        if (winnerKey != null) {
            // The key is marked before anything runs; for repeatable actions the later removal
            // undoes this, so they fire again on every call while the total stays at or above
            // their requirement.
            triggered.add(winnerKey);

            String playerMsg = actions.getString(winnerKey + ".notify-player", "");
            if (!playerMsg.isEmpty()) {
                FoliaScheduler.runSync(plugin, () -> {
                    if (player.isOnline()) player.sendMessage(ColorUtils.colorize(playerMsg));
                });
            }

            List<String> commands = actions.getStringList(winnerKey + ".commands-to-execute");
            for (String cmd : commands) {
                String finalCmd = cmd.replace("%player_name%", player.getName())
                        .replace("%player%", player.getName());
                // Each command runs as the console in its own sync task.
                FoliaScheduler.runSync(plugin, () ->
                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), finalCmd));
            }

            if (!winnerOnce) triggered.remove(winnerKey);
        }
        // Saves after every infraction, whether or not an action fired; nothing is saved when
        // persistence across sessions is disabled.
        savePlayerState(uuid);
    }

    public int getPoints(UUID uuid) {
        return playerPoints.getOrDefault(uuid, 0);
    }

    /**
     * Clears both the filter state and the stored infraction history, whereas the timed cleanup
     * clears only the filter state.
     */
    public void resetPoints(UUID uuid) {
        playerPoints.remove(uuid);
        lastInfraction.remove(uuid);
        triggeredActions.remove(uuid);
        plugin.getDatabaseManager().clearInfractions(uuid);
        plugin.getDatabaseManager().clearFilterState(uuid);
    }

    /**
     * The config is read once here, so later changes to the reset settings affect only a manager
     * built afterwards.
     */
    private void startCleanupTask() {
        FileConfiguration config = plugin.getConfigManager().getChatFilterConfig();
        if (!config.getBoolean("actions-and-points.reset-points.enabled", true)) return;

        int minutes = config.getInt("actions-and-points.reset-points.after-last-infraction", 30);
        // 600 ticks, which is 30 seconds at the normal tick rate, whatever the configured minutes
        // are.
        long tickInterval = 20L * 30;

        FoliaScheduler.runSyncTimer(plugin, () -> {
            long now = System.currentTimeMillis();
            // Example: the default 30 minutes gives 1,800,000 ms, so a player whose last
            // infraction was 31 minutes ago is forgotten on the next run.
            long thresholdMs = (long) minutes * 60 * 1000;

            Iterator<Map.Entry<UUID, Long>> it = lastInfraction.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, Long> entry = it.next();
                // Entries are removed through the iterator so the map is not changed behind the
                // loop.
                if (now - entry.getValue() > thresholdMs) {
                    UUID uuid = entry.getKey();
                    playerPoints.remove(uuid);
                    triggeredActions.remove(uuid);
                    plugin.getDatabaseManager().clearFilterState(uuid);
                    it.remove();
                }
            }
        }, tickInterval, tickInterval);
    }
}
