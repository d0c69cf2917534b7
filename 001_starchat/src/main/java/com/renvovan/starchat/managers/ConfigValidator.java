/*
 * Reads the loaded settings, database and filter-rule configs and reports values that are invalid
 * or risky, without changing anything. Each check adds a line of the form "file -> key: message"
 * to a shared list through problem. validateAll clears that list first, logs each entry as a
 * warning at the end and returns an unmodifiable copy.
 */
package com.renvovan.starchat.managers;

import com.renvovan.starchat.StarChat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.event.EventPriority;

public final class ConfigValidator {

    /**
     * Accepted database type names, compared after upper-casing.
     */
    private static final Set<String> DB_TYPES = Set.of("H2", "SQLITE", "MYSQL", "MARIADB");

    private final StarChat plugin;
    private final List<String> problems = new ArrayList<>();

    public ConfigValidator(StarChat plugin) {
        this.plugin = plugin;
    }

    /**
     * Checks the loaded configs without changing them, logs every problem found
     * and returns them as an unmodifiable list.
     */
    public List<String> validateAll() {
        problems.clear();
        ConfigManager cm = plugin.getConfigManager();

        FileConfiguration settings = cm.getSettingsConfig();

        // The check ignores case: "high" passes because it is upper-cased before the EventPriority
        // enum lookup.
        String prio = settings.getString("Features.listenerPriority", "NORMAL");
        try {
            EventPriority.valueOf(prio.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            problem("settings.yml", "Features.listenerPriority",
                    "'" + prio + "' is not one of LOWEST, LOW, NORMAL, HIGH, HIGHEST. Using NORMAL.");
        }

        // Logged at info level and not counted as a problem.
        if (settings.isSet("license-key"))
            plugin.getLogger().info("settings.yml: 'license-key' is no longer used - StarChat is free. "
                    + "You can delete that line.");

        // Only a value that is present and not a boolean is flagged; an absent key passes.
        if (!settings.isBoolean("telemetry.enabled") && settings.isSet("telemetry.enabled"))
            problem("settings.yml", "telemetry.enabled", "must be true or false.");

        FileConfiguration db = cm.getDatabaseConfig();
        String type = db.getString("type", "H2").toUpperCase(Locale.ROOT);
        if (!DB_TYPES.contains(type)) {
            problem("database/database.yml", "type",
                    "'" + type + "' is not supported. Use H2, SQLITE, MYSQL or MARIADB.");
        } else if (type.equals("MYSQL") || type.equals("MARIADB")) {
            // The password and SSL checks apply only to MYSQL and MARIADB.
            if ("your_password".equals(db.getString("password")))
                problem("database/database.yml", "password", "still has the example value 'your_password'.");
            String host = db.getString("host", "127.0.0.1");
            boolean local = host.equals("127.0.0.1") || host.equalsIgnoreCase("localhost")
                    || host.startsWith("10.") || host.startsWith("192.168.")
                    || host.matches("172\\.(1[6-9]|2\\d|3[01])\\..*");
            if (!local && !db.getBoolean("use-ssl", false))
                problem("database/database.yml", "use-ssl", "the database host '" + host
                        + "' looks remote but use-ssl is false: the password travels unencrypted.");
        }

        FileConfiguration rules = cm.getFilterRulesConfig();
        if (rules != null) {
            // Each nested key ending in regex or pattern is compiled; a list value is checked
            // entry by entry, and a single value is checked as one string, empty when unset.
            for (String key : rules.getKeys(true)) {
                if (!key.endsWith("regex") && !key.endsWith("pattern"))
                    continue;
                for (String rx : rules.isList(key) ? rules.getStringList(key) : List.of(rules.getString(key, ""))) {
                    try {
                        Pattern.compile(rx);
                    } catch (PatternSyntaxException e) {
                        problem("filter/filter-rules.yml", key, "invalid regex '" + rx + "': " + e.getDescription());
                    }
                }
            }
        }

        if (!problems.isEmpty()) {
            plugin.getLogger().warning("Found " + problems.size() + " configuration problem(s):");
            problems.forEach(p -> plugin.getLogger().warning("  - " + p));
        }
        // Returns an unmodifiable copy, so callers can't change the shared list.
        return List.copyOf(problems);
    }

    private void problem(String file, String key, String msg) {
        problems.add(file + " -> " + key + ": " + msg);
    }
}
