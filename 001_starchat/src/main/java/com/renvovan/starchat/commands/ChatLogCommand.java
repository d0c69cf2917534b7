/*
 * Reports whether chat logging is on and where logs are kept, without changing any state.
 */
package com.renvovan.starchat.commands;

import com.renvovan.starchat.StarChat;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

public class ChatLogCommand extends BaseCommand {

    public ChatLogCommand(StarChat plugin) {
        super(plugin);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!hasPermission(sender, "starchat.command.chatlog")) return true;

        // The location lines are shown only while the log manager reports it is enabled.
        if (!plugin.getChatLogManager().isEnabled()) {
            sendMessage(sender, "&6&lSTARCHAT &8» &cChat logging is disabled in the config.");
            return true;
        }

        // These lines are fixed text rather than config messages, so a change to the log folder or
        // flush timing must be mirrored here by hand.
        sendMessage(sender, "&6&lSTARCHAT &8» &7Chat logs are saved in the &fplugins/StarChat/logs/ &7folder.");
        sendMessage(sender, "&6&lSTARCHAT &8» &7Logs are flushed every 30 seconds.");
        return true;
    }
}
