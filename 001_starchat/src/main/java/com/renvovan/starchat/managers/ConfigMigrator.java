/*
 * Static helper that copies default keys missing from a loaded configuration into it, along with
 * their comments, for ConfigManager's upgrade step.
 */
package com.renvovan.starchat.managers;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

public final class ConfigMigrator {

    private ConfigMigrator() {
    }

    /**
     * Copies every key that is present in {@code defaults} but missing from
     * {@code config} into {@code config}, keeping each key's comments and leaving
     * the user's existing (possibly customised) values untouched.
     *
     * @return the paths that were newly added (for logging).
     */
    public static List<String> mergeMissing(FileConfiguration config, FileConfiguration defaults) {
        List<String> added = new ArrayList<>();
        // getKeys(true) returns every nested path, including the paths of sections themselves.
        for (String key : defaults.getKeys(true)) {
            // The version key is skipped here because the caller writes the target version itself.
            if (key.equals("config-version"))
                continue;
            Object def = defaults.get(key);
            // A missing section is created empty so its comments have a place to go; only leaf
            // values count as added.
            if (def instanceof ConfigurationSection) {
                // contains with ignoreDefault true checks only the user's own values; the attached
                // defaults would otherwise make every key look present.
                if (!config.contains(key, true)) {
                    config.createSection(key);
                    copyComments(config, defaults, key);
                }
                continue;
            }
            if (!config.contains(key, true)) {
                config.set(key, def);
                copyComments(config, defaults, key);
                added.add(key);
            }
        }
        return added;
    }

    private static void copyComments(FileConfiguration config, FileConfiguration defaults, String key) {
        try {
            List<String> comments = defaults.getComments(key);
            if (!comments.isEmpty())
                config.setComments(key, comments);
            List<String> inline = defaults.getInlineComments(key);
            if (!inline.isEmpty())
                config.setInlineComments(key, inline);
        } catch (NoSuchMethodError ignored) {
            // Comment API not available on this server version
        }
    }
}
