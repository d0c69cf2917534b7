/*
 * Broadcasts configured announcements to every online player on a repeating timer. start reads the
 * interval and the randomize flag once, then schedules a task that picks one entry per run. For
 * each player the task builds a chat component with optional hover text and click action, sends
 * it, and optionally plays a sound. stop cancels the task, and running and currentIndex carry
 * state between runs.
 */
package com.renvovan.starchat.managers;

import com.renvovan.starchat.StarChat;
import com.renvovan.starchat.utils.ColorUtils;
import com.renvovan.starchat.utils.FoliaScheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public class AnnouncerManager {
    
    private final StarChat plugin;
    /**
     * Position of the next entry in sequential mode; stop does not reset it, so a restart
     * continues the rotation.
     */
    private int currentIndex = 0;
    /**
     * Stops start from scheduling a second timer; stop clears it so start can be called again.
     */
    private boolean running = false;

    private FoliaScheduler.TaskWrapper announcerTask = null;
    
    public AnnouncerManager(StarChat plugin) {
        this.plugin = plugin;
    }
    
    public void start() {
        if (running) return;
        running = true;
        
        FileConfiguration config = plugin.getConfigManager().getAnnouncementsConfig();
        // delay is in seconds and is multiplied by 20 to get server ticks, so the default 300
        // gives 6000 ticks.
        int delay = config.getInt("delay", 300);
        boolean randomize = config.getBoolean("randomize", false);
        
        // The initial delay equals the period, so the first announcement also waits one full
        // interval. The captured config object is re-read on every run.
        announcerTask = FoliaScheduler.runSyncTimer(plugin, () -> {
            ConfigurationSection announcements = config.getConfigurationSection("announcements");
            if (announcements == null) return;
            
            List<String> keys = new ArrayList<>(announcements.getKeys(false));
            if (keys.isEmpty()) return;
            
            String key;
            if (randomize) {
                key = keys.get(new Random().nextInt(keys.size()));
            } else {
                // Wraps when the index reaches the end or the key list has shrunk: with 3 keys,
                // index 3 becomes 0 and the first key is sent.
                if (currentIndex >= keys.size()) {
                    currentIndex = 0;
                }
                key = keys.get(currentIndex++);
            }
            
            // Trailing whitespace and line breaks are stripped, and a missing message becomes an
            // empty string.
            String message = config.getString("announcements." + key + ".message", "").replaceAll("[\\s\\n]+$", "");
            String hoverMessage = config.getString("announcements." + key + ".hover-message", "").replaceAll("[\\s\\n]+$", "");
            String sound = config.getString("announcements." + key + ".sound", "");
            String action = config.getString("announcements." + key + ".action", "");
            
            // Colorize the message
            String finalMessage = ColorUtils.colorize(message);
            
            for (Player p : Bukkit.getOnlinePlayers()) {
                // A component is built per player because the hover text and click action carry
                // that player's placeholders.
                TextComponent component = new TextComponent(TextComponent.fromLegacyText(finalMessage));
                
                // Add hover
                if (!hoverMessage.isEmpty()) {
                    String papiHover = plugin.getPlaceholderManager().replacePapiPlaceholders(hoverMessage, p);
                    component.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                        new Content[]{
                            new Text(ColorUtils.createHoverComponents(papiHover))
                        }));
                }
                
                // Add click action
                if (!action.isEmpty()) {
                    applyClickAction(component, action, p);
                }
                
                p.spigot().sendMessage(component);
                
                // Play sound
                if (!sound.isEmpty()) {
                    FoliaScheduler.playSoundForPlayer(plugin, p, sound, 1.0f, 1.0f);
                }
            }
        }, delay * 20L, delay * 20L);
    }
    
    /**
     * Replaces %player_name% first and then the placeholder manager's placeholders, then maps a
     * case-sensitive prefix to a click type: "RUN_COMMAND:/spawn" runs "/spawn". An action with no
     * known prefix leaves the component without a click event.
     */
    public void applyClickAction(TextComponent component, String action, Player player) {
        if (action == null || action.isEmpty()) return;
        
        // Replace placeholders in the action
        action = action.replace("%player_name%", player.getName());
        action = plugin.getPlaceholderManager().replacePapiPlaceholders(action, player);
        
        if (action.startsWith("RUN_COMMAND:")) {
            component.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                action.substring("RUN_COMMAND:".length())));
        } else if (action.startsWith("SUGGEST_COMMAND:")) {
            component.setClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND,
                action.substring("SUGGEST_COMMAND:".length())));
        } else if (action.startsWith("OPEN_URL:")) {
            component.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL,
                action.substring("OPEN_URL:".length())));
        }
    }
    
    public void stop() {
        running = false;
        if (announcerTask != null) {
            announcerTask.cancel();
            announcerTask = null;
        }
    }
}
