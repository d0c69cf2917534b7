/*
 * Opens the chat colour selector for the player, on the page they last viewed.
 */
package com.renvovan.starchat.commands;

import com.renvovan.starchat.StarChat;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ChatColorCommand extends BaseCommand {

    public ChatColorCommand(StarChat plugin) {
        super(plugin);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!isPlayer(sender)) return true;
        if (!hasPermission(sender, "starchat.command.chatcolor")) return true;

        plugin.getChatColorManager().openColorGUI((Player) sender);
        return true;
    }
}
