/* Stand-in for Bukkit's Command: a named command with its usage, permission and aliases. */
package org.bukkit.command;

import java.util.List;

public abstract class Command {

    private final String name;
    protected String usage = "";
    protected String permission;
    protected List<String> aliases = List.of();

    protected Command(String name) { this.name = name; }

    public String getName() { return name; }
    public String getUsage() { return usage; }
    public String getPermission() { return permission; }
    public List<String> getAliases() { return aliases; }

    public abstract boolean execute(CommandSender sender, String label, String[] args);
}
