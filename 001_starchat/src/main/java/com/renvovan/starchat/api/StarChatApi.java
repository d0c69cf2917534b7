package com.renvovan.starchat.api;

import org.bukkit.plugin.Plugin;

/**
 * The public API surface for StarChat addons.
 */
public interface StarChatApi {

    /** The supported API version. */
    String API_VERSION = "1.0";

    /**
     * Returns the API version this StarChat build implements.
     *
     * @return API version string
     */
    String apiVersion();

    /**
     * Returns the StarChat plugin version.
     *
     * @return version string
     */
    String pluginVersion();

    /**
     * Registers a chat filter. Filters run in ascending {@code priority}
     * order; addon exceptions are caught and reported without disrupting chat.
     *
     * @param owner    the registering plugin (used for error attribution)
     * @param filter   the filter
     * @param priority run order; lower runs first
     */
    void registerChatFilter(Plugin owner, ChatFilter filter, int priority);

    /**
     * Registers a broadcast listener, invoked for locally rendered chat
     * messages.
     *
     * @param owner    the registering plugin (used for error attribution)
     * @param listener the listener
     */
    void registerBroadcastListener(Plugin owner, ChatBroadcastListener listener);

    /**
     * Removes every filter and listener registered by the given plugin.
     * Called automatically when a registered plugin disables.
     *
     * @param owner the plugin
     */
    void unregisterAll(Plugin owner);

    /**
     * Delivers a remote-origin chat line onto this server. Respects the
     * receiver's chat toggle and ignore list.
     *
     * @param message the remote message
     */
    void deliverRemote(RemoteChatMessage message);

    /**
     * Returns whether chat is currently globally muted.
     *
     * @return {@code true} if muted
     */
    boolean isChatMuted();

    /**
     * Lets an add-on voluntarily announce itself for diagnostics.
     *
     * @param addonId  a short lowercase id such as {@code "example-permission"}
     * @param version  the add-on's version string
     */
    void reportAddon(String addonId, String version);
}
