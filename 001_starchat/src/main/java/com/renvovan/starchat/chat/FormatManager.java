/*
 * Builds chat formats from two configuration files and picks one per player. reload reads routing
 * entries (permission, LuckPerms group, weight and a component-set name) from the formats file and
 * loads each named component set from the components file. It sorts the result by descending
 * weight, then loads the public, staff and private internal formats. getPlayerFormat walks the
 * sorted list and returns the first entry that the player matches by group or permission.
 * Otherwise it returns the default format, with the LuckPerms prefix substituted when that
 * fallback is on. ChatFormat and FormatComponent are plain holders of the loaded values.
 */
package com.renvovan.starchat.chat;

import com.renvovan.starchat.StarChat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.cacheddata.CachedMetaData;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.types.InheritanceNode;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/**
 * Manages chat formats. Reads format routing rules from formats.yml and
 * format component strings from format-components.yml.
 * Each component defines a message, a hover message and an action.
 */
public class FormatManager {

    private final StarChat plugin;
    /**
     * Holds routing formats in descending weight order after reload, and getPlayerFormat depends
     * on that order.
     */
    private final List<ChatFormat> formats = new ArrayList<>();
    /**
     * Never null after reload, because a built-in one-component format is used when none loads.
     */
    private ChatFormat defaultFormat;
    /**
     * Staff and private formats have no built-in fallback, so their getters may return null.
     */
    private ChatFormat staffChatFormat;
    private ChatFormat privateMsgFormat;

    /**
     * Creates the format manager.
     *
     * @param plugin the main plugin instance
     */
    public FormatManager(StarChat plugin) {
        this.plugin = plugin;
        // Formats load at construction, so the config manager must already be available.
        reload();
    }

    /**
     * Loads formats from formats.yml and format-components.yml.
     */
    public void reload() {
        // Clearing first lets a reload drop routing entries that were removed from the file.
        formats.clear();
        FileConfiguration formatsConfig = plugin.getConfigManager().getFormatsConfig();
        FileConfiguration componentsConfig = plugin.getConfigManager().getFormatComponentsConfig();

        ConfigurationSection formatsSection = formatsConfig.getConfigurationSection("formats");

        if (formatsSection != null) {
            for (String key : formatsSection.getKeys(false)) {
                // A missing permission or group defaults to an empty string, which getPlayerFormat
                // treats as no requirement. Weight defaults to 1, and the component-set name
                // defaults to the routing key itself.
                String permission = formatsSection.getString(key + ".permission", "");
                String group = formatsSection.getString(key + ".group", "");
                int weight = formatsSection.getInt(key + ".weight", 1);
                String chatFormatName = formatsSection.getString(key + ".chat-format", key);

                ChatFormat format = loadFormat(componentsConfig, chatFormatName, permission, group, weight);
                // Entries whose component set is missing are skipped.
                if (format != null) {
                    formats.add(format);
                }
            }
        }

        // Higher weight comes first, so weights 1, 10, 5 sort to 10, 5, 1. The sort is stable, so
        // equal weights keep the order in which the keys were read.
        formats.sort((a, b) -> Integer.compare(b.getWeight(), a.getWeight()));

        ConfigurationSection internalSection = formatsConfig.getConfigurationSection("internal-formats");
        // Without an internal-formats section, the three internal formats are not reassigned here.
        if (internalSection != null) {
            String defaultFormatName = internalSection.getString("public-chat.chat-format", "default_format");
            // Internal formats carry no permission or group and a weight of 0, and they are never
            // added to the routing list.
            defaultFormat = loadFormat(componentsConfig, defaultFormatName, null, null, 0);
            String scFormatName = internalSection.getString("staff-chat.chat-format", "staffchat_format");
            staffChatFormat = loadFormat(componentsConfig, scFormatName, null, null, 0);
            String pmFormatName = internalSection.getString("private-chat.chat-format", "private_message_format");
            privateMsgFormat = loadFormat(componentsConfig, pmFormatName, null, null, 0);
        }

        // Covers a missing component set for the public format; staff and private formats get no
        // such fallback.
        if (defaultFormat == null) {
            defaultFormat = new ChatFormat("default", null, null, 0, Collections.singletonList(
                    new FormatComponent("&#B0B0B0%player_name% &#808080» &#F2E8DC{message}", "", "NONE")
            ));
        }
    }

    /**
     * Loads a format from format-components.yml.
     *
     * @param componentsConfig the format-components configuration file
     * @param formatName       the format name to load
     * @param permission       optional permission required
     * @param group            optional LuckPerms group
     * @param weight           routing weight
     * @return the loaded format, or null if not found
     */
    private ChatFormat loadFormat(FileConfiguration componentsConfig, String formatName,
                                  String permission, String group, int weight) {
        ConfigurationSection section = componentsConfig.getConfigurationSection(
                "components." + formatName);
        // Null tells the caller to skip the entry or fall back.
        if (section == null) return null;

        List<FormatComponent> components = new ArrayList<>();
        // Sort keys numerically so "10" doesn't come before "2"
        List<String> keys = new ArrayList<>(section.getKeys(false));
        // Numeric keys compare as numbers, so "2" sorts before "10". If either key is not a
        // number, the pair compares as text.
        keys.sort((a, b) -> {
            try { return Integer.compare(Integer.parseInt(a), Integer.parseInt(b)); }
            catch (NumberFormatException e) { return a.compareTo(b); }
        });
        for (String key : keys) {
            String message = section.getString(key + ".message", "");
            // Trailing whitespace and newlines are stripped, for example from a block-style YAML
            // value that ends in a newline. Leading and inner whitespace stay.
            String hoverMessage = section.getString(key + ".hover-message", "").replaceAll("[\\s\\n]+$", "");
            // A missing action becomes "NONE", and the string is stored as written.
            String action = section.getString(key + ".action", "NONE");
            components.add(new FormatComponent(message, hoverMessage, action));
        }

        return new ChatFormat(formatName, permission, group, weight, components);
    }

    /**
     * Gets the appropriate chat format for a player based on LuckPerms groups and permissions.
     *
     * @param player the player
     * @return the matching chat format
     */
    public ChatFormat getPlayerFormat(Player player) {
        // The first match in descending weight wins. A player who matches both a weight-10 group
        // format and a weight-1 permission format gets the weight-10 one.
        for (ChatFormat format : formats) {
            // Group checks run only when the format names a group and LuckPerms is enabled;
            // otherwise only the permission check below can match this format.
            if (format.getGroup() != null && !format.getGroup().isEmpty() && plugin.isLuckPermsEnabled()) {
                // Any LuckPerms failure is swallowed, and the permission check for the same format
                // still runs.
                try {
                    LuckPerms lp = LuckPermsProvider.get();
                    // getUser only returns users that LuckPerms has loaded; a null user falls
                    // through to the permission check.
                    User user = lp.getUserManager().getUser(player.getUniqueId());
                    if (user != null) {
                        String primaryGroup = user.getPrimaryGroup();
                        // The primary group is compared case-insensitively first, then every
                        // inherited group node of the user is compared the same way.
                        if (primaryGroup.equalsIgnoreCase(format.getGroup())) {
                            return format;
                        }
                        boolean inGroup = user.getNodes().stream()
                                .filter(n -> n instanceof InheritanceNode)
                                .map(n -> ((InheritanceNode) n).getGroupName())
                                .anyMatch(g -> g.equalsIgnoreCase(format.getGroup()));
                        if (inGroup) {
                            return format;
                        }
                    }
                } catch (Exception ignored) {}
            }
            // A format with both a group and a permission matches on either one.
            if (format.getPermission() != null && !format.getPermission().isEmpty() && player.hasPermission(format.getPermission())) {
                return format;
            }
        }
        // The fallback setting defaults to true, so only an explicit false turns off prefix
        // injection.
        if (plugin.isLuckPermsEnabled() && plugin.getConfigManager().getSettingsConfig().getBoolean("Features.fallback-to-luckperms", true)) {
            String lpPrefix = getLuckPermsPrefix(player);
            if (lpPrefix != null && !lpPrefix.isEmpty()) {
                // A fresh format is built on each call, which leaves the shared default untouched.
                return withInjectedPrefix(defaultFormat, lpPrefix);
            }
        }
        // Also reached when LuckPerms has no prefix for the player; in that case
        // %luckperms_prefix% stays as literal text.
        return defaultFormat;
    }

    /**
     * Gets the LuckPerms prefix for a player.
     *
     * @param player the player
     * @return the prefix string, or null if not found
     */
    private String getLuckPermsPrefix(Player player) {
        // Returns null rather than throwing, for an unloaded user or for any LuckPerms failure.
        try {
            LuckPerms lp = LuckPermsProvider.get();
            User user = lp.getUserManager().getUser(player.getUniqueId());
            if (user == null) return null;
            CachedMetaData meta = user.getCachedData().getMetaData();
            return meta.getPrefix();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Creates a new ChatFormat with injected player prefixes.
     *
     * @param original the original chat format
     * @param prefix   the prefix to inject
     * @return a new ChatFormat with injected prefixes
     */
    private ChatFormat withInjectedPrefix(ChatFormat original, String prefix) {
        List<FormatComponent> newComponents = new ArrayList<>();
        for (FormatComponent comp : original.getComponents()) {
            // Replaces every occurrence in both the message and the hover text; the action is
            // copied unchanged.
            String msg = comp.getMessage().replace("%luckperms_prefix%", prefix);
            String hover = comp.getHoverMessage().replace("%luckperms_prefix%", prefix);
            newComponents.add(new FormatComponent(msg, hover, comp.getAction()));
        }
        // Name, permission, group and weight are copied, so callers see the same routing data as
        // the original.
        return new ChatFormat(original.getName(), original.getPermission(), original.getGroup(),
                original.getWeight(), newComponents);
    }

    /**
     * Gets the default public chat format.
     *
     * @return the default format
     */
    public ChatFormat getDefaultFormat() {
        return defaultFormat;
    }

    /**
     * Gets the staff chat format.
     *
     * @return the staff chat format
     */
    public ChatFormat getStaffChatFormat() {
        return staffChatFormat;
    }

    /**
     * Gets the private message format.
     *
     * @return the private message format
     */
    public ChatFormat getPrivateMsgFormat() {
        return privateMsgFormat;
    }

    /**
     * Represents a chat format with multiple message components.
     */
    public static class ChatFormat {
        private final String name;
        private final String permission;
        private final String group;
        private final int weight;
        /**
         * The constructor keeps the given list without copying it; the built-in default passes an
         * unmodifiable single-element list.
         */
        private final List<FormatComponent> components;

        /**
         * Creates a new chat format.
         *
         * @param name       the format name
         * @param permission the required permission
         * @param group      the required LuckPerms group
         * @param weight     the routing weight
         * @param components   the format components
         */
        public ChatFormat(String name, String permission, String group, int weight, List<FormatComponent> components) {
            this.name = name;
            this.permission = permission;
            this.group = group;
            this.weight = weight;
            this.components = components;
        }

        /**
         * Gets the format name.
         *
         * @return the name
         */
        public String getName() {
            return name;
        }

        /**
         * Gets the required permission.
         *
         * @return the permission
         */
        public String getPermission() {
            return permission;
        }

        /**
         * Gets the required group.
         *
         * @return the group
         */
        public String getGroup() {
            return group;
        }

        /**
         * Gets the routing weight.
         *
         * @return the weight
         */
        public int getWeight() {
            return weight;
        }

        /**
         * Gets the format components.
         *
         * @return the components
         */
        public List<FormatComponent> getComponents() {
            return components;
        }
    }

    /**
     * Represents a single format component with message, hover, and action.
     */
    public static class FormatComponent {
        private final String message;
        private final String hoverMessage;
        /**
         * The action is free text read from config, with "NONE" as the loader's default.
         */
        private final String action;

        /**
         * Creates a new format component.
         *
         * @param message      the display message
         * @param hoverMessage the hover message
         * @param action       the click action
         */
        public FormatComponent(String message, String hoverMessage, String action) {
            this.message = message;
            this.hoverMessage = hoverMessage;
            this.action = action;
        }

        /**
         * Gets the message.
         *
         * @return the message
         */
        public String getMessage() {
            return message;
        }

        /**
         * Gets the hover message.
         *
         * @return the hover message
         */
        public String getHoverMessage() {
            return hoverMessage;
        }

        /**
         * Gets the click action.
         *
         * @return the action
         */
        public String getAction() {
            return action;
        }
    }
}
