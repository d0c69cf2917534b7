/* Stand-in for Bukkit's CommandSender: whoever runs a command, a player or the console. */
package org.bukkit.command;

import org.bukkit.Server;

public interface CommandSender {

    void sendMessage(String message);

    boolean hasPermission(String permission);

    String getName();

    Server getServer();
}
