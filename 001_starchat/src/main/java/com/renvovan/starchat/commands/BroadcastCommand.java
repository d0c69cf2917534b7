/*
 * Handles the broadcast command by joining the arguments, capping their length, filtering player
 * senders, and sending the filled template through the server broadcast. Unlike announce, it plays
 * no sound and uses no per-player loop.
 */
package com.renvovan.starchat.commands;

import com.renvovan.starchat.StarChat;
import com.renvovan.starchat.filter.FilterManager;
import com.renvovan.starchat.utils.ColorUtils;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class BroadcastCommand extends BaseCommand {

    public BroadcastCommand(StarChat plugin) {
        super(plugin);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!hasPermission(sender, "starchat.command.broadcast")) return true;

        if (args.length == 0) {
            sendMessage(sender, plugin.getConfigManager().getMessage("commands.general.incomplete-argument"));
            return true;
        }

        // Same cap as announce: max-length-message, default 500, keeping the leading characters.
        String message = String.join(" ", args);
        int maxLen = plugin.getConfigManager().getChatFilterConfig().getInt("anti-flood.max-length-message", 500);
        if (message.length() > maxLen) message = message.substring(0, maxLen);

        // Check filter
        if (sender instanceof Player p) {
            FilterManager.FilterResult fr = plugin.getFilterManager().checkMessage(p, message);
            if (!fr.isAllowed()) {
                sendMessage(sender, plugin.getConfigManager().getMessage("chat-filter.blocked"));
                return true;
            }
        }

        // Only %message% is filled here; the template gets no sender name.
        String broadcast = ColorUtils.colorize(
                plugin.getConfigManager().getMessage("commands.admin.broadcast-command")
                        .replace("%message%", message)
        );

        // Bukkit.broadcastMessage reaches players with the broadcast permission and also the
        // console.
        Bukkit.broadcastMessage(broadcast);
        return true;
    }
}
