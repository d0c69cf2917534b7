/*
 * Pushes chat off screen for every online player except holders of starchat.admin, then broadcasts
 * who cleared it.
 */
package com.renvovan.starchat.commands;

import com.renvovan.starchat.StarChat;
import com.renvovan.starchat.utils.ColorUtils;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ClearChatCommand extends BaseCommand {

    public ClearChatCommand(StarChat plugin) {
        super(plugin);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!hasPermission(sender, "starchat.command.clearchat")) return true;

        for (Player p : Bukkit.getOnlinePlayers()) {
            // Admin holders are skipped and told why.
            if (!p.hasPermission("starchat.admin")) {
                // One hundred blank lines scroll earlier messages out of view.
                for (int i = 0; i < 100; i++) {
                    p.sendMessage(" ");
                }
            } else {
                // Hard-coded text with section-sign colors, not taken from the messages config.
                p.sendMessage("§8[§c!§8] §cYour chat was not cleared because you have admin permissions (starchat.admin).");
            }
        }

        String senderName = sender instanceof Player ? sender.getName() : "Console";
        String msg = ColorUtils.colorize(
                plugin.getConfigManager().getMessage("commands.admin.chat-clear-broadcast")
                        .replace("%player_name%", senderName)
        );

        // Broadcast after the clearing, so the notice stays visible on every cleared screen.
        Bukkit.broadcastMessage(msg);
        return true;
    }
}
