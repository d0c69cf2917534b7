/*
 * Loads, holds and saves the plugin's YAML configuration files, keyed by their path relative to
 * the data folder. loadAll goes through a fixed file list. A missing file is extracted from the
 * bundled copy, or created empty if there is none, and then loaded with the bundled copy as its
 * defaults. Files marked mergeable are upgraded through migrate and ConfigMigrator when their
 * config-version is behind the bundled one. The typed getters and getMessage read from the maps
 * filled here, so the getters return null for a file until loadAll has loaded it.
 */
package com.renvovan.starchat.managers;

import com.renvovan.starchat.StarChat;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class ConfigManager {

    private final StarChat plugin;
    /**
     * Loaded configuration per relative path; loadConfig fills it, and configFiles holds the
     * matching File under the same key.
     */
    private final Map<String, FileConfiguration> configs = new HashMap<>();
    private final Map<String, File> configFiles = new HashMap<>();

    /**
     * Full set of files, in load order; paths with a slash sit in subfolders, which loadConfig
     * creates.
     */
    private static final String[] CONFIG_FILES = {
            "settings.yml",
            "language.yml",
            "placeholders.yml",
            "renders-gui.yml",
            "death-messages.yml",
            "minigames.yml",
            "chat-color.yml",
            "join-leave.yml",
            "staffchat.yml",
            "chat-log.yml",
            "formatting/formats.yml",
            "formatting/format-components.yml",
            "filter/chat-filter.yml",
            "filter/filter-rules.yml",
            "filter/filter-whitelist.yml",
            "announcer/announcements.yml",
            "database/database.yml"
    };

    public ConfigManager(StarChat plugin) {
        this.plugin = plugin;
    }

    public void loadAll() {
        for (String path : CONFIG_FILES)
            loadConfig(path);
    }

    private void loadConfig(String path) {
        File file = new File(plugin.getDataFolder(), path);

        if (!file.exists()) {
            // Creates subfolders such as filter or database before anything is written into them.
            file.getParentFile().mkdirs();
            // A bundled copy is extracted without overwriting; without one an empty file is
            // created, so the load below still has a file to read.
            try (InputStream bundled = plugin.getResource(path)) {
                if (bundled != null) {
                    plugin.saveResource(path, false);
                } else {
                    file.createNewFile();
                }
            } catch (IOException e) {
                plugin.getLogger().log(Level.SEVERE, "Could not create " + path, e);
            }
        }

        FileConfiguration config = YamlConfiguration.loadConfiguration(file);

        // The bundled copy becomes the defaults, so a key missing from the user's file reads the
        // shipped value without that value being written to disk.
        InputStream defaultStream = plugin.getResource(path);
        if (defaultStream != null) {
            YamlConfiguration defaultConfig = YamlConfiguration.loadConfiguration(
                    new InputStreamReader(defaultStream, StandardCharsets.UTF_8));
            config.setDefaults(defaultConfig);
            // Only files in MERGEABLE get missing keys written back to disk; all others rely on
            // the in-memory defaults alone.
            if (MERGEABLE.contains(path))
                migrate(path, file, config, defaultConfig);
        }

        configs.put(path, config);
        configFiles.put(path, file);
    }

    /**
     * Files whose copy on disk may be upgraded with new default keys when the bundled
     * config-version is higher.
     */
    private static final Set<String> MERGEABLE = Set.of(
            "settings.yml", "language.yml", "placeholders.yml", "staffchat.yml", "chat-log.yml", "join-leave.yml",
            "database/database.yml", "filter/chat-filter.yml");

    void migrate(String path, File file, FileConfiguration config, FileConfiguration defaults) {
        // Both versions read 0 when absent; for example, a user file at 2 and a bundled file at 3
        // trigger a merge, while 3 and 3 return early.
        int current = config.getInt("config-version", 0);
        int target = defaults.getInt("config-version", 0);
        // An empty file that has no config-version key is left untouched.
        if (!config.isSet("config-version") && file.length() == 0) return;
        if (current >= target) return;

        List<String> added = ConfigMigrator.mergeMissing(config, defaults);
        // The file is stamped with the bundled version, so the next load sees it as current and
        // skips the merge.
        config.set("config-version", target);

        try {
            File backups = new File(plugin.getDataFolder(), "backups");
            backups.mkdirs();
            String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss")
                    .format(new Date());
            // The backup name is built from the path with slashes turned into underscores, plus
            // the time and the old version: filter/chat-filter.yml at version 1 becomes
            // filter_chat-filter.yml.<stamp>.v1.bak. Files.copy throws if a file of that name
            // already exists, and then the save below is skipped.
            Files.copy(file.toPath(),
                    new File(backups, path.replace('/', '_') + "." + stamp + ".v" + current + ".bak").toPath());
            config.save(file);
            plugin.getLogger().info("Upgraded " + path + " from config-version " + current + " to " + target
                    + " (" + added.size() + " new keys"
                    + (added.isEmpty() ? "" : ": " + String.join(", ", added)) + "). Backup in plugins/StarChat/backups/");
        } catch (IOException e) {
            // On failure the merged keys stay in memory for this run, but the file on disk keeps
            // its old contents.
            plugin.getLogger().log(Level.WARNING, "Could not upgrade " + path
                    + "; running with in-memory defaults", e);
        }
    }

    /**
     * Writes the in-memory config back to its file; a path that was never loaded is ignored.
     */
    public void saveConfig(String path) {
        FileConfiguration config = configs.get(path);
        File file = configFiles.get(path);
        if (config != null && file != null) {
            try {
                config.save(file);
            } catch (IOException e) {
                plugin.getLogger().log(Level.SEVERE, "Could not save " + path, e);
            }
        }
    }

    public FileConfiguration getConfig(String path) {
        return configs.get(path);
    }

    public FileConfiguration getSettingsConfig() {
        return getConfig("settings.yml");
    }

    public FileConfiguration getLanguageConfig() {
        return getConfig("language.yml");
    }

    public FileConfiguration getPlaceholdersConfig() {
        return getConfig("placeholders.yml");
    }

    public FileConfiguration getRendersGuiConfig() {
        return getConfig("renders-gui.yml");
    }

    public FileConfiguration getDeathMessagesConfig() {
        return getConfig("death-messages.yml");
    }

    public FileConfiguration getMinigamesConfig() {
        return getConfig("minigames.yml");
    }

    public FileConfiguration getChatColorConfig() {
        return getConfig("chat-color.yml");
    }

    public FileConfiguration getJoinLeaveConfig() {
        return getConfig("join-leave.yml");
    }

    public FileConfiguration getStaffChatConfig() {
        return getConfig("staffchat.yml");
    }

    public FileConfiguration getChatLogConfig() {
        return getConfig("chat-log.yml");
    }

    public FileConfiguration getFormatsConfig() {
        return getConfig("formatting/formats.yml");
    }

    public FileConfiguration getFormatComponentsConfig() {
        return getConfig("formatting/format-components.yml");
    }

    public FileConfiguration getChatFilterConfig() {
        return getConfig("filter/chat-filter.yml");
    }

    public FileConfiguration getFilterRulesConfig() {
        return getConfig("filter/filter-rules.yml");
    }

    public FileConfiguration getFilterWhitelistConfig() {
        return getConfig("filter/filter-whitelist.yml");
    }

    public FileConfiguration getAnnouncementsConfig() {
        return getConfig("announcer/announcements.yml");
    }

    public FileConfiguration getDatabaseConfig() {
        return getConfig("database/database.yml");
    }

    public String getMessage(String path) {
        // A key missing from the user's file reads the bundled default; one missing from both
        // yields a red placeholder naming the path instead of null.
        String msg = getLanguageConfig().getString(path);
        return msg != null ? msg : "&cMissing message: " + path;
    }

    /**
     * Replacements come as alternating target, value pairs applied in order: ("%p%", "name") turns
     * every %p% into name. With an odd count the last, unpaired entry is ignored, because the loop
     * stops at length - 1.
     */
    public String getMessage(String path, String... replacements) {
        String msg = getMessage(path);
        for (int i = 0; i < replacements.length - 1; i += 2) {
            msg = msg.replace(replacements[i], replacements[i + 1]);
        }
        return msg;
    }
}
