/*
 * Backs the addon API. Addon chat filters live in a FilterChain whose error sink is
 * reportAddonError, broadcast listeners live in a copy-on-write list tagged with their owner, and
 * announced add-ons live in a concurrent map. As a Bukkit listener it drops an addon's hooks when
 * that addon disables. deliverRemote turns remote JSON into components and prepends a colorized
 * prefix. It sends the line to each online player who has not toggled chat off or ignored the
 * sender, then echoes it to the console and counts it.
 */
package com.renvovan.starchat.api.impl;

import com.renvovan.starchat.StarChat;
import com.renvovan.starchat.api.ChatBroadcastListener;
import com.renvovan.starchat.api.ChatFilter;
import com.renvovan.starchat.api.LocalChatMessage;
import com.renvovan.starchat.api.RemoteChatMessage;
import com.renvovan.starchat.api.StarChatApi;
import com.renvovan.starchat.listeners.ChatListener;
import com.renvovan.starchat.telemetry.TelemetryCounters;
import com.renvovan.starchat.utils.ColorUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.chat.ComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.plugin.Plugin;

/**
 * StarChat's {@link StarChatApi} implementation: holds the filter chain and
 * broadcast listeners and injects remote traffic onto the local audience.
 * Addon errors are logged with attribution; chat never breaks because of an
 * addon.
 */
public final class StarChatApiImpl implements StarChatApi, Listener {

    /** A broadcast listener together with its registering plugin. */
    private record BroadcastEntry(Plugin owner, ChatBroadcastListener listener) {}

    private final StarChat plugin;
    private final FilterChain filters;
    private final CopyOnWriteArrayList<BroadcastEntry> broadcastListeners = new CopyOnWriteArrayList<>();

    /** Voluntarily-announced add-ons: id → version. */
    private final Map<String, String> addons = new ConcurrentHashMap<>();

    /** Last error-log timestamp per owner, for log throttling. */
    private final Map<Object, Long> lastErrorLog = new ConcurrentHashMap<>();

    /**
     * Creates the implementation.
     *
     * @param plugin the StarChat instance
     */
    public StarChatApiImpl(StarChat plugin) {
        this.plugin = plugin;
        // Filter failures go through the same throttled reporting as broadcast listener failures.
        this.filters = new FilterChain(this::reportAddonError);
    }

    @Override
    public String apiVersion() {
        return API_VERSION;
    }

    @Override
    public String pluginVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public void registerChatFilter(Plugin owner, ChatFilter filter, int priority) {
        filters.register(owner, filter, priority);
        plugin.getLogger().info("Addon filter registered by " + owner.getName()
                + " (priority " + priority + ")");
    }

    @Override
    public void registerBroadcastListener(Plugin owner, ChatBroadcastListener listener) {
        broadcastListeners.add(new BroadcastEntry(owner, listener));
    }

    @Override
    public void unregisterAll(Plugin owner) {
        filters.unregisterAll(owner);
        broadcastListeners.removeIf(e -> e.owner().equals(owner));
    }

    /**
     * Auto-unregisters a plugin's hooks when it disables.
     *
     * @param event the plugin-disable event
     */
    @EventHandler
    public void onPluginDisable(PluginDisableEvent event) {
        // StarChat's own disable is skipped; only other plugins' hooks are dropped.
        if (event.getPlugin() != plugin) {
            unregisterAll(event.getPlugin());
        }
    }

    /** @return the filter chain */
    public FilterChain filters() {
        return filters;
    }

    /** @return the voluntarily-announced add-ons (id → version) */
    public Map<String, String> addons() {
        return addons;
    }

    @Override
    public void reportAddon(String addonId, String addonVersion) {
        // Accept only short, safe identifiers.
        if (addonId != null && addonId.matches("[a-z0-9-]{1,32}")) {
            // A null version is stored as "unknown", and announcing the same id again replaces its
            // version. Ids that fail the pattern, such as "My Addon" or an id of 33 characters,
            // are dropped without notice.
            addons.put(addonId, addonVersion == null ? "unknown" : addonVersion);
        }
    }

    @Override
    public boolean isChatMuted() {
        // Reports false while no chat listener exists.
        return plugin.getChatListener() != null && plugin.getChatListener().isChatMuted();
    }

    /**
     * Notifies broadcast listeners of a locally rendered message.
     *
     * @param message the message
     */
    public void fireLocalChat(LocalChatMessage message) {
        // The copy-on-write list lets this loop run over a snapshot even if listeners are added or
        // removed meanwhile. An exception from one listener does not stop the rest.
        for (BroadcastEntry e : broadcastListeners) {
            try {
                e.listener().onLocalChat(message);
            } catch (Throwable t) {
                reportAddonError(e.owner(), t);
            }
        }
    }

    /** @return true when any broadcast listener is registered */
    public boolean hasBroadcastListeners() {
        return !broadcastListeners.isEmpty();
    }

    @Override
    public void deliverRemote(RemoteChatMessage message) {
        final BaseComponent[] body;
        try {
            // Malformed JSON drops the whole line. The drop is logged only at FINE, so it stays
            // out of normal logs, and nothing is counted.
            body = ComponentSerializer.parse(message.componentJson());
        } catch (Exception e) {
            plugin.getLogger().log(Level.FINE,
                    "Dropping remote chat line with invalid component JSON", e);
            return;
        }
        final BaseComponent[] line;
        if (message.prefix() != null && !message.prefix().isEmpty()) {
            // The prefix is colorized into legacy codes, converted to components, and placed ahead
            // of the body in one array. For example, a 2-component prefix and a 3-component body
            // give a 5-component line.
            BaseComponent[] prefix = TextComponent.fromLegacyText(ColorUtils.colorize(message.prefix()));
            line = new BaseComponent[prefix.length + body.length];
            System.arraycopy(prefix, 0, line, 0, prefix.length);
            System.arraycopy(body, 0, line, prefix.length, body.length);
        } else {
            line = body;
        }

        ChatListener chat = plugin.getChatListener();
        for (Player p : Bukkit.getOnlinePlayers()) {
            // A null chat listener disables the toggle check; it does not cause players to be
            // skipped.
            if (chat != null && chat.isChatToggled(p.getUniqueId())) {
                continue;
            }
            // The ignore check needs a sender UUID, so a line with an unknown sender reaches
            // everyone who has not toggled chat off.
            if (message.senderId() != null
                    && plugin.getPrivateMessageManager().isIgnoringCached(p.getUniqueId(), message.senderId())) {
                continue;
            }
            p.spigot().sendMessage(line);
        }
        // The console copy uses the origin server tag and the plain body text, without the prefix.
        Bukkit.getConsoleSender().sendMessage("[" + message.originServer() + "] "
                + BaseComponent.toPlainText(body));
        plugin.getTelemetryCounters().inc(TelemetryCounters.Counter.REMOTE_MESSAGES);
    }

    /**
     * Records an addon failure in telemetry and logs it with attribution,
     * at most once per minute per addon.
     *
     * @param owner the addon plugin
     * @param t     the error
     */
    private void reportAddonError(Object owner, Throwable t) {
        // The counter rises on every failure, even when the log line below is suppressed.
        plugin.getTelemetryCounters().inc(TelemetryCounters.Counter.ADDON_ERRORS);
        long now = System.currentTimeMillis();
        Long prev = lastErrorLog.get(owner);
        // The window is strictly over 60 seconds: failures at 0 s, 30 s and 61 s are logged at 0 s
        // and 61 s only.
        if (prev == null || (now - prev) > 60_000L) {
            lastErrorLog.put(owner, now);
            // Owners that are not plugins, which FilterChain accepts, are named through
            // String.valueOf.
            String name = owner instanceof Plugin p ? p.getName() : String.valueOf(owner);
            plugin.getLogger().log(Level.WARNING,
                    "Addon " + name + " threw inside a chat hook; it was skipped"
                            + " so chat keeps working", t);
        }
    }
}
