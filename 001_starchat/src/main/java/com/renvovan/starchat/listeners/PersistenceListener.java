/*
 * Loads each player's saved state when they join and saves it when they quit. The database is read
 * off the main thread; the values are then put into the managers on it: infraction points, ping
 * off, closed messages, spying, the ignore list, the staff-chat toggle and the chat colour. On quit
 * the points are saved (the other managers write each change as it happens) and every manager
 * drops the player's in-memory state.
 */
package com.renvovan.starchat.listeners;

import com.renvovan.starchat.StarChat;
import com.renvovan.starchat.database.DatabaseManager;
import com.renvovan.starchat.utils.FoliaScheduler;

import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class PersistenceListener implements Listener {

    private final StarChat plugin;

    public PersistenceListener(StarChat plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        plugin.getPointsManager().loadPlayerState(uuid);
        FoliaScheduler.runAsync(plugin, () -> {
            DatabaseManager db = plugin.getDatabaseManager();
            boolean pingOff = Boolean.parseBoolean(db.getPlayerData(uuid, "ping:disabled", "false"));
            boolean closed = Boolean.parseBoolean(db.getPlayerData(uuid, "pm:closed", "false"));
            boolean spy = Boolean.parseBoolean(db.getPlayerData(uuid, "pm:spy", "false"));
            boolean staff = Boolean.parseBoolean(db.getPlayerData(uuid, "staff:toggled", "false"));
            Set<UUID> ignored = db.getIgnoredPlayers(uuid);
            String[] color = db.getPlayerColor(uuid);
            FoliaScheduler.runSync(plugin, () -> {
                if (!player.isOnline()) return;
                plugin.getMentionManager().setPingDisabledFromDb(uuid, pingOff);
                plugin.getPrivateMessageManager().setClosedFromDb(uuid, closed);
                plugin.getPrivateMessageManager().setSpyingFromDb(uuid, spy);
                plugin.getPrivateMessageManager().setIgnoredFromDb(uuid, ignored);
                plugin.getStaffChatManager().setToggledFromDb(uuid, staff);
                plugin.getChatColorManager().loadPlayerData(uuid, color[0], Boolean.parseBoolean(color[1]),
                        Boolean.parseBoolean(color[2]), Boolean.parseBoolean(color[3]));
            });
        });
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        plugin.getPointsManager().savePlayerState(uuid);
        plugin.getMentionManager().cleanup(uuid);
        plugin.getPrivateMessageManager().cleanup(uuid);
        plugin.getStaffChatManager().cleanup(uuid);
        plugin.getChatColorManager().cleanup(uuid);
        plugin.getRenderManager().cleanup(player.getName());
    }
}
