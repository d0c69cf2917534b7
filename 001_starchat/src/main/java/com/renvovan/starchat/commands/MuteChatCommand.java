/*
 * Flips the global chat mute flag held by the plugin's registered ChatListener and broadcasts the
 * change with the sender's name.
 */
package com.renvovan.starchat.commands;

import com.renvovan.starchat.StarChat;
import com.renvovan.starchat.listeners.ChatListener;
import com.renvovan.starchat.utils.ColorUtils;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.RegisteredListener;

public class MuteChatCommand extends BaseCommand {

    public MuteChatCommand(StarChat plugin) {
        super(plugin);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!hasPermission(sender, "starchat.command.mutechat")) return true;

        // Without a registered ChatListener the flag is not touched and nothing is broadcast.
        ChatListener chatListener = getChatListener();
        if (chatListener != null) {
            // Each run inverts the current flag, so the same command both mutes and unmutes.
            chatListener.setChatMuted(!chatListener.isChatMuted());
            // Console senders appear as "Console" in the broadcast.
            String senderName = sender instanceof Player ? sender.getName() : "Console";

            // Read after the flip, so the broadcast names the new state.
            if (chatListener.isChatMuted()) {
                String msg = ColorUtils.colorize(
                        plugin.getConfigManager().getMessage("chat-mute.mute-broadcast")
                                .replace("%player_name%", senderName)
                );
                Bukkit.broadcastMessage(msg);
            } else {
                String msg = ColorUtils.colorize(
                        plugin.getConfigManager().getMessage("chat-mute.un-mute-broadcast")
                                .replace("%player_name%", senderName)
                );
                Bukkit.broadcastMessage(msg);
            }
        }

        return true;
    }

    /**
     * Same lookup as in ChatToggleCommand: it returns the first ChatListener registered by this
     * plugin, or null.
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
