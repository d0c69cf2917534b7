/*
 * Flips the sender's mention-ping setting in the mention manager and reports the resulting state.
 */
package com.renvovan.starchat.commands;

import com.renvovan.starchat.StarChat;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ChatPingCommand extends BaseCommand {

    public ChatPingCommand(StarChat plugin) {
        super(plugin);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The player check comes first because the toggle is keyed by the sender's UUID.
        if (!isPlayer(sender)) return true;
        if (!hasPermission(sender, "starchat.command.chatping")) return true;

        Player player = (Player) sender;
        plugin.getMentionManager().togglePing(player.getUniqueId());

        // The state is read after toggling, so the message reflects the new setting.
        if (plugin.getMentionManager().isPingEnabled(player.getUniqueId())) {
            sendMessage(sender, plugin.getConfigManager().getMessage("chat-ping.enable"));
        } else {
            sendMessage(sender, plugin.getConfigManager().getMessage("chat-ping.disable"));
        }
        return true;
    }
}
