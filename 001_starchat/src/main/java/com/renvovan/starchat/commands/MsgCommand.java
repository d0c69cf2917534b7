/*
 * Sends a private message to the named online player, after a length cap and the chat filter.
 * Closed inboxes, ignores, add-on filters, spies and the reply partner are handled by the private
 * message manager, as for /reply.
 */
package com.renvovan.starchat.commands;

import com.renvovan.starchat.StarChat;
import com.renvovan.starchat.filter.FilterManager;

import java.util.Arrays;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class MsgCommand extends BaseCommand {

    public MsgCommand(StarChat plugin) {
        super(plugin);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!isPlayer(sender)) return true;
        if (!hasPermission(sender, "starchat.command.msg")) return true;

        Player player = (Player) sender;

        if (args.length < 2) {
            sendMessage(sender, plugin.getConfigManager().getMessage("commands.general.incomplete-argument"));
            return true;
        }

        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null || !target.isOnline()) {
            sendMessage(sender, plugin.getConfigManager().getMessage("commands.general.target-not-found"));
            return true;
        }

        String msg = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        int maxLen = plugin.getConfigManager().getChatFilterConfig().getInt("anti-flood.max-length-message", 150);
        if (msg.length() > maxLen) msg = msg.substring(0, maxLen);

        FilterManager.FilterResult fr = plugin.getFilterManager().checkMessage(player, msg);
        if (!fr.isAllowed()) {
            sendMessage(sender, plugin.getConfigManager().getMessage("chat-filter.blocked"));
            return true;
        }

        plugin.getPrivateMessageManager().sendMessage(player, target, msg);
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            return filterStartsWith(getOnlinePlayerNames(), args[0]);
        }
        return super.onTabComplete(sender, command, alias, args);
    }
}
