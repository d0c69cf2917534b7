/*
 * With no arguments, toggles the sender's staff chat mode. With arguments, caps and filters the
 * joined text, then sends it straight to staff chat through the staff chat manager, or to the
 * channel from staffchat.yml that the first argument names when more words follow.
 */
package com.renvovan.starchat.commands;

import com.renvovan.starchat.StarChat;
import com.renvovan.starchat.filter.FilterManager;

import java.util.Arrays;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class StaffChatCommand extends BaseCommand {

    public StaffChatCommand(StarChat plugin) {
        super(plugin);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!isPlayer(sender)) return true;
        if (!hasPermission(sender, "starchat.command.staffchat")) return true;

        Player player = (Player) sender;

        // An empty argument list switches the mode instead of sending a blank message.
        if (args.length == 0) {
            // Toggle mode
            plugin.getStaffChatManager().toggle(player.getUniqueId());
            if (plugin.getStaffChatManager().isInStaffChat(player.getUniqueId())) {
                sendMessage(sender, plugin.getConfigManager().getMessage("commands.admin.staff-chat"));
            } else {
                sendMessage(sender, plugin.getConfigManager().getMessage("commands.admin.staff-chat-off"));
            }
        } else {
            // Send message directly to staff
            boolean channel = args.length > 1 && plugin.getConfigManager().getStaffChatConfig().contains("channels." + args[0]);
            String msg = String.join(" ", channel ? Arrays.copyOfRange(args, 1, args.length) : args);
            // Fallback length cap of 150; e.g. a 200-character message keeps its first 150.
            int maxLen = plugin.getConfigManager().getChatFilterConfig().getInt("anti-flood.max-length-message", 150);
            if (msg.length() > maxLen) msg = msg.substring(0, maxLen);

            // Blocked text is never sent; the sender gets the chat-filter.blocked message instead.
            FilterManager.FilterResult fr = plugin.getFilterManager().checkMessage(player, msg);
            if (!fr.isAllowed()) {
                sendMessage(sender, plugin.getConfigManager().getMessage("chat-filter.blocked"));
                return true;
            }

            // This sends only this one message and leaves the sender's toggle mode unchanged.
            if (channel) plugin.getStaffChatManager().sendChannelMessage(player, args[0], msg);
            else plugin.getStaffChatManager().sendMessage(player, msg);
        }

        return true;
    }
}
