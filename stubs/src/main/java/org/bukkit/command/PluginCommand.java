/*
 * Stand-in for Bukkit's PluginCommand: a command a plug-in declares in its plugin.yml. Like the
 * server, it refuses a sender without the declared permission and shows the usage when the
 * executor returns false.
 */
package org.bukkit.command;

import java.util.List;
import java.util.Map;

import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command {

    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter tabCompleter;

    @SuppressWarnings("unchecked")
    public PluginCommand(String name, Plugin owner, Map<String, Object> spec) {
        super(name);
        this.owner = owner;
        if (spec != null) {
            usage = String.valueOf(spec.getOrDefault("usage", "/" + name)).replace("<command>", name);
            permission = (String) spec.get("permission");
            Object a = spec.get("aliases");
            aliases = a instanceof List ? (List<String>) a : a == null ? List.of() : List.of(a.toString());
        }
    }

    public Plugin getPlugin() { return owner; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public void setTabCompleter(TabCompleter completer) { this.tabCompleter = completer; }
    public TabCompleter getTabCompleter() { return tabCompleter; }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // This gives the unknown-command reply here, unlike Bukkit. Bukkit throws a
        // CommandException when the plugin is disabled, and falls back to the plugin itself when
        // no executor is set.
        if (!owner.isEnabled() || executor == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        if (permission != null && !sender.hasPermission(permission)) {
            sender.sendMessage("\u00A7cI'm sorry, but you do not have permission to perform this command.");
            return true;
        }
        boolean ok = executor.onCommand(sender, this, label, args);
        if (!ok && !usage.isEmpty()) sender.sendMessage(usage);
        return ok;
    }
}
