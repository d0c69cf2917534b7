/*
 * Sends the joined arguments to the player stored as the sender's last private-message partner,
 * after a length cap and the chat filter. Delivery itself is left to the private message manager.
 */
package com.renvovan.starchat.commands;

import com.renvovan.starchat.StarChat;
import com.renvovan.starchat.filter.FilterManager;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Replies to the sender's last private-message partner.
 */
public class ReplyCommand extends BaseCommand {

    public ReplyCommand(StarChat plugin) {
        super(plugin);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!isPlayer(sender)) return true;
        if (!hasPermission(sender, "starchat.command.reply")) return true;

        Player player = (Player) sender;

        // At least one word is required; an empty reply is refused before any partner lookup.
        if (args.length < 1) {
            sendMessage(sender, plugin.getConfigManager().getMessage("commands.general.incomplete-argument"));
            return true;
        }

        // A null value means no partner is recorded, and it gets the same message as an offline
        // partner.
        UUID lastUuid = plugin.getPrivateMessageManager().getLastMessaged(player.getUniqueId());
        if (lastUuid == null) {
            sendMessage(sender, plugin.getConfigManager().getMessage("private-messages.replier-not-online"));
            return true;
        }

        // getPlayer returns null for offline UUIDs; the isOnline test covers a stale handle.
        Player target = Bukkit.getPlayer(lastUuid);
        if (target == null || !target.isOnline()) {
            sendMessage(sender, plugin.getConfigManager().getMessage("private-messages.replier-not-online"));
            return true;
        }

        String msg = String.join(" ", args);
        // The fallback here is 150, not the 500 used by announce and broadcast; it only applies
        // when the config key is missing.
        int maxLen = plugin.getConfigManager().getChatFilterConfig().getInt("anti-flood.max-length-message", 150);
        if (msg.length() > maxLen) msg = msg.substring(0, maxLen);

        // Filtering runs after truncation, so only the text that would be sent is checked.
        FilterManager.FilterResult fr = plugin.getFilterManager().checkMessage(player, msg);
        if (!fr.isAllowed()) {
            sendMessage(sender, plugin.getConfigManager().getMessage("chat-filter.blocked"));
            return true;
        }

        // Delivery is handed to the manager only after every check passes.
        plugin.getPrivateMessageManager().sendMessage(player, target, msg);
        return true;
    }
}
