/*
 * Base of every StarChat command: it is both executor and tab completer, holds the plugin, and
 * gives the subclasses the player check, the permission check with its language.yml message,
 * coloured replies and tab-completion helpers.
 */
package com.renvovan.starchat.commands;

import com.renvovan.starchat.StarChat;
import com.renvovan.starchat.utils.ColorUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public abstract class BaseCommand implements CommandExecutor, TabCompleter {

    protected final StarChat plugin;

    protected BaseCommand(StarChat plugin) {
        this.plugin = plugin;
    }

    /** True for a player; anyone else is told the command is for players only. */
    protected boolean isPlayer(CommandSender sender) {
        if (sender instanceof Player) return true;
        sendMessage(sender, plugin.getConfigManager().getMessage("commands.general.only-players"));
        return false;
    }

    /** True when the sender holds the permission; otherwise the sender is told so. */
    protected boolean hasPermission(CommandSender sender, String permission) {
        if (sender.hasPermission(permission)) return true;
        sendMessage(sender, plugin.getConfigManager().getMessage("commands.general.no-permission"));
        return false;
    }

    protected void sendMessage(CommandSender sender, String message) {
        sender.sendMessage(ColorUtils.colorize(message));
    }

    /** The options that start with the typed text, ignoring case. */
    protected List<String> filterStartsWith(List<String> options, String typed) {
        String prefix = typed.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (String option : options) {
            if (option.toLowerCase(Locale.ROOT).startsWith(prefix)) out.add(option);
        }
        return out;
    }

    protected List<String> getOnlinePlayerNames() {
        List<String> names = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) names.add(p.getName());
        return names;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return Collections.emptyList();
    }
}
