/*
 * Handles the announce command by joining the arguments, capping their length, filtering player
 * senders, and filling the configured template. The result goes to each online player along with
 * an experience-orb sound, then to the console.
 */
package com.renvovan.starchat.commands;

import com.renvovan.starchat.StarChat;
import com.renvovan.starchat.filter.FilterManager;
import com.renvovan.starchat.utils.ColorUtils;
import com.renvovan.starchat.utils.FoliaScheduler;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class AnnounceCommand extends BaseCommand {

    public AnnounceCommand(StarChat plugin) {
        super(plugin);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!hasPermission(sender, "starchat.command.announce")) return true;

        if (args.length == 0) {
            sendMessage(sender, plugin.getConfigManager().getMessage("commands.general.incomplete-argument"));
            return true;
        }

        // Arguments are joined with single spaces and cut to max-length-message from the chat
        // filter config, default 500; a 600-character text keeps its first 500.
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

        // %message% is substituted before %player_name%, so a %player_name% token typed inside the
        // message is also replaced by the sender name.
        String format = plugin.getConfigManager().getMessage("commands.admin.announce-command")
                .replace("%message%", message);
        if (sender instanceof Player) {
            format = format.replace("%player_name%", sender.getName());
        } else {
            format = format.replace("%player_name%", "Console");
        }

        String announce = ColorUtils.colorize(format);

        // Sending to each player, instead of broadcasting, lets each one also get the sound
        // through FoliaScheduler.
        for (Player p : Bukkit.getOnlinePlayers()) {
            p.sendMessage(announce);
            FoliaScheduler.playSoundForPlayer(plugin, p, "entity.experience_orb.pickup", 1.0f, 1.0f);
        }
        // The loop covers only players, so the console gets its own copy.
        Bukkit.getConsoleSender().sendMessage(announce);

        return true;
    }
}
