/*
 * Toggles whether the sender spies on private messages and reports the resulting state.
 */
package com.renvovan.starchat.commands;

import com.renvovan.starchat.StarChat;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class SpyMsgCommand extends BaseCommand {

    public SpyMsgCommand(StarChat plugin) {
        super(plugin);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The player check is required because spy state is stored per UUID.
        if (!isPlayer(sender)) return true;
        if (!hasPermission(sender, "starchat.command.spymsg")) return true;

        Player player = (Player) sender;
        plugin.getPrivateMessageManager().toggleSpy(player.getUniqueId());

        // Read after toggling; true sends the spy-on message and false sends spy-off.
        if (plugin.getPrivateMessageManager().isSpying(player.getUniqueId())) {
            sendMessage(sender, plugin.getConfigManager().getMessage("commands.admin.spy-messages"));
        } else {
            sendMessage(sender, plugin.getConfigManager().getMessage("commands.admin.spy-messages-off"));
        }
        return true;
    }
}
