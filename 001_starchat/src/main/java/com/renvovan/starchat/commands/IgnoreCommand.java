/*
 * Toggles whether the sender ignores one named online player, and offers online player names as
 * tab completions for the first argument. Targets are rejected if they are absent, are the sender,
 * or hold starchat.admin.
 */
package com.renvovan.starchat.commands;

import com.renvovan.starchat.StarChat;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class IgnoreCommand extends BaseCommand {

    public IgnoreCommand(StarChat plugin) {
        super(plugin);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!isPlayer(sender)) return true;
        if (!hasPermission(sender, "starchat.command.ignore")) return true;

        Player player = (Player) sender;

        // Uses the incomplete-command message key, unlike the incomplete-argument key used by
        // several other commands.
        if (args.length < 1) {
            sendMessage(sender, plugin.getConfigManager().getMessage("commands.general.incomplete-command"));
            return true;
        }

        // getPlayerExact matches a full online name without regard to case, not a prefix.
        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            sendMessage(sender, plugin.getConfigManager().getMessage("commands.general.target-not-found"));
            return true;
        }
        // The self check runs before the staff check, so self-targeting admins get the ignore-self
        // message.
        if (target.equals(player)) {
            sendMessage(sender, plugin.getConfigManager().getMessage("private-messages.ignore-self"));
            return true;
        }
        // Players holding starchat.admin cannot be targeted, whether to ignore or to un-ignore.
        if (target.hasPermission("starchat.admin")) {
            sendMessage(sender, plugin.getConfigManager().getMessage("private-messages.ignore-staff"));
            return true;
        }

        // A false result from toggleIgnore means the target is no longer ignored, so it selects
        // the un-ignore message.
        if (!plugin.getPrivateMessageManager().toggleIgnore(player.getUniqueId(), target.getUniqueId())) {
            sendMessage(sender, plugin.getConfigManager().getMessage("private-messages.un-ignore-success")
                    .replace("%player_name%", target.getName()));
        } else {
            sendMessage(sender, plugin.getConfigManager().getMessage("private-messages.ignore-success")
                    .replace("%player_name%", target.getName()));
        }

        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the first argument completes, against online names that start with the typed text.
        if (args.length == 1) {
            return filterStartsWith(getOnlinePlayerNames(), args[0]);
        }
        return super.onTabComplete(sender, command, alias, args);
    }
}
