/*
 * Replaces the server's join and quit lines with StarChat's: the first-join, group or default
 * template from JoinLeaveManager, sent to everyone as a component with the player's hover card.
 * On join the manager then plays sounds, sends the MOTD and titles and records the player.
 */
package com.renvovan.starchat.listeners;

import com.renvovan.starchat.StarChat;
import com.renvovan.starchat.managers.JoinLeaveManager;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class JoinLeaveListener implements Listener {

    private final StarChat plugin;

    public JoinLeaveListener(StarChat plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        JoinLeaveManager manager = plugin.getJoinLeaveManager();
        // Read before handleJoin registers the player, so a first join is still seen as one.
        boolean firstJoin = !player.hasPlayedBefore()
                && plugin.getDatabaseManager().isFirstJoin(player.getUniqueId());
        event.setJoinMessage(null);
        broadcast(manager.getJoinMessage(player, firstJoin), player);
        manager.handleJoin(player);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        event.setQuitMessage(null);
        broadcast(plugin.getJoinLeaveManager().getQuitMessage(event.getPlayer()), event.getPlayer());
    }

    private void broadcast(String message, Player player) {
        if (message == null || message.isEmpty()) return;
        BaseComponent[] line = plugin.getJoinLeaveManager().buildJoinLeaveComponent(message, player);
        for (Player p : Bukkit.getOnlinePlayers()) p.spigot().sendMessage(line);
        Bukkit.getConsoleSender().sendMessage(BaseComponent.toLegacyText(line));
    }
}
