/*
 * Tracks which players have staff-chat mode on, and sends staff messages to every online holder of
 * the staff-chat permission and to the console. The toggled set holds the mode, and changes made
 * through toggle and revokeAccess are saved under the "staff:toggled" player-data key.
 * setToggledFromDb restores that state but forces it off when the player is offline or lacks the
 * permission. While the mode is on, a repeating task per player shows an action-bar reminder;
 * startActionbar and stopActionbar keep that task map in step with the set. sendChannelMessage
 * delivers to a named channel from config, with that channel's own permission and format.
 */
package com.renvovan.starchat.managers;

import com.renvovan.starchat.StarChat;
import com.renvovan.starchat.utils.ColorUtils;
import com.renvovan.starchat.utils.FoliaScheduler;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public class StaffChatManager {

    public static final String PERMISSION = "starchat.command.staffchat";

    private final StarChat plugin;
    /**
     * UUIDs of players currently in staff-chat mode; the set is concurrent.
     */
    private final Set<UUID> toggled = ConcurrentHashMap.newKeySet();
    /**
     * At most one tracked task per UUID; stopActionbar removes and cancels it.
     */
    private final Map<UUID, FoliaScheduler.TaskWrapper> actionbarTasks = new ConcurrentHashMap<>();

    public StaffChatManager(StarChat plugin) {
        this.plugin = plugin;
    }

    // |-- Main --|

    public void toggle(UUID uuid) {
        // Flips the membership and the action bar together, then saves the new state as "true" or
        // "false".
        final boolean nowOn;
        if (toggled.contains(uuid)) {
            toggled.remove(uuid);
            stopActionbar(uuid);
            nowOn = false;
        } else {
            toggled.add(uuid);
            startActionbar(uuid);
            nowOn = true;
        }
        plugin.getDatabaseManager().setPlayerData(uuid, "staff:toggled", String.valueOf(nowOn));
    }

    public void setToggledFromDb(UUID uuid, boolean on) {
        // A stored "on" state is applied only if the player is online with the permission;
        // otherwise the stored value is reset to "false".
        if (on && !hasStaffChat(uuid)) {
            plugin.getDatabaseManager().setPlayerData(uuid, "staff:toggled", "false");
            toggled.remove(uuid);
            stopActionbar(uuid);
            return;
        }
        if (on) {
            toggled.add(uuid);
            startActionbar(uuid);
        } else {
            toggled.remove(uuid);
            stopActionbar(uuid);
        }
    }

    private boolean hasStaffChat(UUID uuid) {
        Player p = Bukkit.getPlayer(uuid);
        return p != null && p.hasPermission(PERMISSION);
    }

    public void revokeAccess(Player player) {
        UUID uuid = player.getUniqueId();
        toggled.remove(uuid);
        stopActionbar(uuid);
        plugin.getDatabaseManager().setPlayerData(uuid, "staff:toggled", "false");
        String msg = plugin.getConfigManager().getLanguageConfig().getString("commands.admin.staff-chat-revoked",
            "&#F8E593&lSC &r&#B0B0B0➠ &#EEA7B9You no longer have access to the staff chat &#B0B0B0- &#F2E8DCyour messages will go to public chat again.");
        player.sendMessage(ColorUtils.colorize(msg));
    }

    public void cleanup(UUID uuid) {
        toggled.remove(uuid);
        stopActionbar(uuid);
    }

    public boolean isInStaffChat(UUID uuid) {
        return toggled.contains(uuid);
    }

    public void removePlayer(UUID uuid) {
        toggled.remove(uuid);
        stopActionbar(uuid);
    }

    // |-- ActionBar --|

    private void startActionbar(UUID uuid) {
        FileConfiguration scConfig = plugin.getConfigManager().getStaffChatConfig();
        // When disabled in config, the mode still toggles, but no task is scheduled or tracked.
        if (!scConfig.getBoolean("actionbar.enabled", true)) return;

        String message = scConfig.getString("actionbar.message",
            "&#F8E593&l⚡ &#F2E8DCꜱᴛᴀꜰꜰ ᴄʜᴀᴛ ᴍᴏᴅᴇ &#F8E593&l⚡");
        String colorized = ColorUtils.colorize(message);

        // The text is colorized once, before scheduling. The task runs at once and then every 40
        // ticks, and it stops itself when the player is no longer online.
        FoliaScheduler.TaskWrapper task = FoliaScheduler.runSyncTimer(plugin, () -> {
            Player player = Bukkit.getPlayer(uuid);
            if (player == null || !player.isOnline()) {
                stopActionbar(uuid);
                return;
            }
            player.spigot().sendMessage(ChatMessageType.ACTION_BAR,
                TextComponent.fromLegacyText(colorized));
        }, 0L, 40L);

        // A null task from the scheduler leaves nothing to cancel later.
        if (task != null) actionbarTasks.put(uuid, task);
    }

    private void stopActionbar(UUID uuid) {
        FoliaScheduler.TaskWrapper task = actionbarTasks.remove(uuid);
        if (task != null) task.cancel();
    }

    // |-- Send --|

    public void sendMessage(Player sender, String message) {
        // A sender who has lost the permission is switched out of staff-chat mode and told so, and
        // the message is not delivered.
        if (!sender.hasPermission(PERMISSION)) {
            revokeAccess(sender);
            return;
        }

        FileConfiguration scConfig = plugin.getConfigManager().getStaffChatConfig();
        String format = scConfig.getString("format",
            "&#F8E593&lSTAFFCHAT &r&#B0B0B0| &#EEA7B9%player_name% &#B0B0B0» &#F2E8DC%message%");
        // The message text is substituted last, so placeholders typed inside the message are not
        // passed through the PlaceholderAPI or internal replacement.
        format = format.replace("%player_name%", sender.getName());
        format = plugin.getPlaceholderManager().replacePapiPlaceholders(format, sender);
        format = plugin.getPlaceholderManager().replaceInternalPlaceholders(format, sender);
        format = format.replace("%message%", message);
        String colored = ColorUtils.colorize(format);

        boolean soundEnabled = scConfig.getBoolean("sound.enabled", true);
        String soundName = scConfig.getString("sound.name", "block.note_block.pling");

        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.hasPermission(PERMISSION)) {
                p.sendMessage(colored);
                // The sender hears no sound; every other recipient does when sound is enabled.
                if (soundEnabled && !p.equals(sender)) {
                    FoliaScheduler.playSoundForPlayer(plugin, p, soundName, 1f, 1f);
                }
            }
        }
        Bukkit.getConsoleSender().sendMessage(colored);
    }

    public void sendChannelMessage(Player sender, String channel, String message) {
        FileConfiguration scConfig = plugin.getConfigManager().getStaffChatConfig();
        ConfigurationSection channels = scConfig.getConfigurationSection("channels");
        // A missing "channels" section or an unknown channel name sends nothing and gives the
        // sender no feedback.
        if (channels == null) return;

        ConfigurationSection ch = channels.getConfigurationSection(channel);
        if (ch == null) return;

        // The default permission is "starchat.command.staffchat.<channel>", and the default format
        // uses the upper-cased channel name as its label.
        String permission = ch.getString("permission", PERMISSION + "." + channel);
        String format = ch.getString("format", "&#F8E593&l" + channel.toUpperCase()
            + " &#B0B0B0| &#EEA7B9%player_name% &#B0B0B0» &#F2E8DC%message%");
        format = format.replace("%player_name%", sender.getName());
        format = plugin.getPlaceholderManager().replacePapiPlaceholders(format, sender);
        // Only PlaceholderAPI placeholders are replaced here; there is no internal-placeholder
        // pass and no sound.
        format = format.replace("%message%", message);
        String colored = ColorUtils.colorize(format);

        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.hasPermission(permission)) p.sendMessage(colored);
        }
        Bukkit.getConsoleSender().sendMessage(colored);
    }
}
