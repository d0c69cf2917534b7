/*
 * Loads two sections of the placeholders config into ordered maps and uses them to rewrite chat
 * text for a player. The constructor calls reload, so both maps are filled before first use, and
 * each later reload clears and rebuilds them. processPlaceholders first applies plain text swaps.
 * It then replaces each permission-gated token with its parser string run through PlaceholderAPI,
 * but only for players holding that entry's permission. replaceInternalPlaceholders is a separate
 * path that fills a fixed set of player tokens without PlaceholderAPI.
 */
package com.renvovan.starchat.chat;

import com.renvovan.starchat.StarChat;

import java.util.LinkedHashMap;
import java.util.Map;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public class PlaceholderManager {

    private final StarChat plugin;
    /**
     * Key is the literal token to find and value its replacement; insertion order follows the
     * config, which matters because replacements run in sequence and an earlier one can create or
     * consume text a later key matches.
     */
    private final Map<String, String> simplePlaceholders = new LinkedHashMap<>();
    /**
     * Keyed by prefix rather than by section key, so two entries sharing a prefix leave only the
     * last one loaded.
     */
    private final Map<String, PermissionPlaceholder> permPlaceholders = new LinkedHashMap<>();

    public PlaceholderManager(StarChat plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        // Clearing first makes removed entries disappear on reload; when Enabled is false both
        // maps stay empty and processPlaceholders returns messages unchanged.
        simplePlaceholders.clear();
        permPlaceholders.clear();

        FileConfiguration config = plugin.getConfigManager().getPlaceholdersConfig();
        if (!config.getBoolean("Enabled", true)) {
            return;
        }

        // Load simple placeholders
        ConfigurationSection simple = config.getConfigurationSection("Placeholders");
        if (simple != null) {
            for (String key : simple.getKeys(false)) {
                simplePlaceholders.put(key, simple.getString(key, ""));
            }
        }

        // Load permission-based placeholders
        ConfigurationSection perms = config.getConfigurationSection("Placeholders-with-permission");
        if (perms != null) {
            for (String key : perms.getKeys(false)) {
                // Defaults: prefix falls back to the section key, parser to an empty string, and
                // permission to "starchat.placeholder." plus the key, e.g. key "rank" needs
                // "starchat.placeholder.rank".
                String prefix = perms.getString(key + ".prefix", key);
                String parser = perms.getString(key + ".parser", "");
                String permission = perms.getString(key + ".permission", "starchat.placeholder." + key);
                permPlaceholders.put(prefix, new PermissionPlaceholder(prefix, parser, permission));
            }
        }
    }

    /**
     * Process all placeholders in the message for the given player.
     */
    public String processPlaceholders(String message, Player player) {
        // Simple placeholders — direct string replacement
        for (Map.Entry<String, String> entry : simplePlaceholders.entrySet()) {
            // String.replace swaps every literal occurrence, with no regex.
            message = message.replace(entry.getKey(), entry.getValue());
        }

        // Permission-based placeholders
        for (Map.Entry<String, PermissionPlaceholder> entry : permPlaceholders.entrySet()) {
            PermissionPlaceholder ph = entry.getValue();
            // The contains test skips the permission lookup and PlaceholderAPI call when the token
            // is absent; a player lacking the permission keeps the token as typed.
            if (message.contains(ph.prefix) && player.hasPermission(ph.permission)) {
                String replacement = replacePapiPlaceholders(ph.parser, player);
                message = message.replace(ph.prefix, replacement);
            }
        }

        return message;
    }

    /**
     * Process PlaceholderAPI placeholders if available.
     */
    public String replacePapiPlaceholders(String text, Player player) {
        // Returns the text unchanged when PlaceholderAPI is not enabled, the player is null, or
        // setPlaceholders throws.
        if (plugin.isPlaceholderApiEnabled() && player != null) {
            try {
                return PlaceholderAPI.setPlaceholders(player, text);
            } catch (Exception e) {
                return text;
            }
        }
        return text;
    }

    /**
     * Replace server-internal basic placeholders (%player_name%, etc.)
     */
    public String replaceInternalPlaceholders(String text, Player player) {
        // A null player leaves every token in place.
        if (player != null) {
            text = text.replace("%player_name%", player.getName());
            text = text.replace("%player_displayname%", player.getDisplayName());
            text = text.replace("%player_uuid%", player.getUniqueId().toString());
            text = text.replace("%player_world%", player.getWorld().getName());
            text = text.replace("%player_ping%", String.valueOf(player.getPing()));
        }
        return text;
    }

    /**
     * Immutable record of one permission-gated entry.
     */
    private static class PermissionPlaceholder {
        final String prefix;
        final String parser;
        final String permission;

        PermissionPlaceholder(String prefix, String parser, String permission) {
            this.prefix = prefix;
            this.parser = parser;
            this.permission = permission;
        }
    }
}
