/* Stand-in for Bukkit's RegisteredListener: one @EventHandler method of a listener. */
package org.bukkit.plugin;

import java.lang.reflect.Method;

import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * Holds the handler Method directly, where Bukkit's RegisteredListener wraps an EventExecutor and
 * offers callEvent.
 */
public class RegisteredListener {

    private final Listener listener;
    private final Plugin plugin;
    private final Method method;
    private final EventPriority priority;
    private final boolean ignoreCancelled;

    public RegisteredListener(Listener listener, Plugin plugin, Method method, EventPriority priority,
                              boolean ignoreCancelled) {
        this.listener = listener;
        this.plugin = plugin;
        this.method = method;
        this.priority = priority;
        this.ignoreCancelled = ignoreCancelled;
    }

    public Listener getListener() { return listener; }
    public Plugin getPlugin() { return plugin; }
    public EventPriority getPriority() { return priority; }
    public boolean isIgnoringCancelled() { return ignoreCancelled; }
    public Method method() { return method; }
}
