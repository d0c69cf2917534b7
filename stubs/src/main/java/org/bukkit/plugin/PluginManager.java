/*
 * Stand-in for Bukkit's PluginManager: the loaded plug-ins, their commands and permission defaults
 * from plugin.yml, and event dispatch to @EventHandler methods in priority order.
 */
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {

    private final Server server;
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final List<RegisteredListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();

    public PluginManager(Server server) { this.server = server; }

    /** Adds a loaded plug-in with the commands and permission defaults of its plugin.yml. */
    public void addPlugin(JavaPlugin plugin) {
        plugins.add(plugin);
        plugin.getDescription().getCommands().forEach((name, spec) -> {
            PluginCommand cmd = new PluginCommand(name, plugin, spec);
            // Unlike Bukkit, no "plugin:command" fallback label is registered, so a command whose
            // name is taken has no label at all.
            commands.putIfAbsent(name.toLowerCase(), cmd);
            for (String alias : cmd.getAliases()) commands.putIfAbsent(alias.toLowerCase(), cmd);
        });
        plugin.getDescription().getPermissions().forEach((perm, spec) -> {
            if (spec != null && spec.get("default") != null) {
                permissionDefaults.put(perm, String.valueOf(spec.get("default")));
            }
        });
    }

    public List<JavaPlugin> plugins() { return plugins; }
    public List<RegisteredListener> listeners() { return listeners; }
    public String permissionDefault(String permission) { return permissionDefaults.get(permission); }

    public PluginCommand findCommand(String label) { return commands.get(label.toLowerCase()); }

    public Plugin getPlugin(String name) {
        // Ignores case; Bukkit's getPlugin matches the exact name.
        for (JavaPlugin p : plugins) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public boolean isPluginEnabled(String name) {
        Plugin p = getPlugin(name);
        return p != null && p.isEnabled();
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned, so a non-public @EventHandler never fires; Bukkit also
        // scans declared methods.
        for (Method m : listener.getClass().getMethods()) {
            EventHandler h = m.getAnnotation(EventHandler.class);
            if (h == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                continue;
            }
            listeners.add(new RegisteredListener(listener, plugin, m, h.priority(), h.ignoreCancelled()));
        }
    }

    public void callEvent(Event event) {
        List<RegisteredListener> targets = new ArrayList<>();
        for (RegisteredListener r : listeners) {
            if (r.method().getParameterTypes()[0].isInstance(event)) targets.add(r);
        }
        targets.sort(Comparator.comparing(RegisteredListener::getPriority));
        for (RegisteredListener r : targets) {
            if (r.isIgnoringCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            if (!r.getPlugin().isEnabled()) continue;
            try {
                r.method().invoke(r.getListener(), event);
            } catch (InvocationTargetException e) {
                r.getPlugin().getLogger().log(Level.SEVERE, "Could not pass event "
                        + event.getClass().getSimpleName() + " to " + r.getPlugin().getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public void enablePlugin(JavaPlugin plugin) {
        if (plugin.isEnabled()) return;
        plugin.getLogger().info("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        // Bukkit fires a PluginEnableEvent after onEnable; this stub fires none.
        plugin.setEnabled(true);
        try {
            plugin.onEnable();
        } catch (Throwable t) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), t);
            disablePlugin(plugin);
        }
    }

    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        plugin.getLogger().info("Disabling " + plugin.getName());
        ((JavaPlugin) plugin).setEnabled(false); // as in Bukkit, onDisable runs already disabled
        try {
            plugin.onDisable();
        } catch (Throwable t) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), t);
        }
        // Sent after onDisable with the plug-in already disabled, so callEvent skips its own
        // handlers; Bukkit sends it first, while the plug-in is still enabled.
        callEvent(new PluginDisableEvent(plugin));
        listeners.removeIf(r -> r.getPlugin() == plugin);
        server.getScheduler().cancelTasks(plugin);
        server.getServicesManager().unregisterAll(plugin);
    }
}
