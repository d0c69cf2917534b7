/*
 * Opens or closes the sender's private messages through the private message manager, then reports
 * the new state.
 */
package com.renvovan.starchat.commands;

import com.renvovan.starchat.StarChat;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class IgnoreAllCommand extends BaseCommand {

    public IgnoreAllCommand(StarChat plugin) {
        super(plugin);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!isPlayer(sender)) return true;
        // Shares the starchat.command.ignore node with the single-player ignore command.
        if (!hasPermission(sender, "starchat.command.ignore")) return true;

        Player player = (Player) sender;
        plugin.getPrivateMessageManager().toggleMessages(player.getUniqueId());

        // Checked after toggling; true means incoming private messages are now closed.
        if (plugin.getPrivateMessageManager().hasMessagesClosed(player.getUniqueId())) {
            sendMessage(sender, plugin.getConfigManager().getMessage("private-messages.messages-closed"));
        } else {
            sendMessage(sender, plugin.getConfigManager().getMessage("private-messages.messages-open"));
        }

        return true;
    }
}
