/* Stand-in for Bukkit's ServicesManager: one provider per service class, the highest priority wins. */
package org.bukkit.plugin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServicesManager {

    private record Registration(Object provider, Plugin plugin, ServicePriority priority) {}

    private final Map<Class<?>, Registration> services = new ConcurrentHashMap<>();

    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        Registration cur = services.get(service);
        // A lower priority is discarded, so unregistering the winner leaves nothing; Bukkit keeps
        // every provider and falls back.
        if (cur == null || cur.priority().compareTo(priority) <= 0) {
            services.put(service, new Registration(provider, plugin, priority));
        }
    }

    public void unregister(Class<?> service, Object provider) {
        services.computeIfPresent(service, (k, r) -> r.provider() == provider ? null : r);
    }

    public void unregisterAll(Plugin plugin) {
        services.values().removeIf(r -> r.plugin() == plugin);
    }

    public <T> T load(Class<T> service) {
        Registration r = services.get(service);
        return r == null ? null : service.cast(r.provider());
    }
}
