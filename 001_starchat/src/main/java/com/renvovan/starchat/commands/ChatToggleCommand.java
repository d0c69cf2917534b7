/*
 * Flips a per-player chat toggle that is held by the plugin's registered ChatListener, which the
 * command finds through the Bukkit handler list. A toggled state sends the "disable" message, and
 * an untoggled state sends "enable".
 */
package com.renvovan.starchat.commands;

import com.renvovan.starchat.StarChat;
import com.renvovan.starchat.listeners.ChatListener;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.RegisteredListener;

public class ChatToggleCommand extends BaseCommand {

    public ChatToggleCommand(StarChat plugin) {
        super(plugin);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!isPlayer(sender)) return true;
        if (!hasPermission(sender, "starchat.command.chattoggle")) return true;

        Player player = (Player) sender;
        ChatListener chatListener = getChatListener();

        // If no ChatListener is registered, nothing changes and no message is sent.
        if (chatListener != null) {
            chatListener.toggleChat(player.getUniqueId());
            // Read after toggling; a true result means chat is now switched off for this player.
            if (chatListener.isChatToggled(player.getUniqueId())) {
                sendMessage(sender, plugin.getConfigManager().getMessage("chat-toggle.disable"));
            } else {
                sendMessage(sender, plugin.getConfigManager().getMessage("chat-toggle.enable"));
            }
        }

        return true;
    }

    /**
     * Scans every listener registered by this plugin on each call and returns the first
     * ChatListener found, or null if there is none.
     */
    private ChatListener getChatListener() {
        for (RegisteredListener listener : HandlerList.getRegisteredListeners(plugin)) {
            if (listener.getListener() instanceof ChatListener cl) {
                return cl;
            }
        }
        return null;
    }
}
