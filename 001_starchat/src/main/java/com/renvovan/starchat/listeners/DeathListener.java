/*
 * Replaces the server's death message of a player with DeathMessageManager's, chosen by the
 * killer and the cause of the last damage.
 */
package com.renvovan.starchat.listeners;

import com.renvovan.starchat.StarChat;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;

public class DeathListener implements Listener {

    private final StarChat plugin;

    public DeathListener(StarChat plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        Player victim = event.getEntity();
        EntityDamageEvent last = victim.getLastDamageCause();
        EntityDamageEvent.DamageCause cause = last == null ? EntityDamageEvent.DamageCause.CUSTOM : last.getCause();
        event.setDeathMessage(null);
        plugin.getDeathMessageManager().handleDeath(victim, victim.getKiller(), cause);
    }
}
