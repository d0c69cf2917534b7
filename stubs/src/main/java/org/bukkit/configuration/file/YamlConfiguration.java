/*
 * Stand-in for Bukkit's YamlConfiguration: reading and writing are handed on to SnakeYAML.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

    private static Yaml yaml() {
        DumperOptions o = new DumperOptions();
        o.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        o.setAllowUnicode(true);
        return new Yaml(o);
    }

    @SuppressWarnings("unchecked")
    public void loadFromString(String text) {
        Object loaded = yaml().load(text);
        // A top level that is not a map, including empty text (which SnakeYAML loads as null),
        // leaves the data empty here; Bukkit's loadFromString throws InvalidConfigurationException
        // for a non-map top level.
        data = loaded instanceof Map ? stringKeys((Map<Object, Object>) loaded) : new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> stringKeys(Map<Object, Object> in) {
        Map<String, Object> out = new LinkedHashMap<>();
        // Nested maps stay plain maps with string keys here, where Bukkit turns them into
        // configuration sections.
        in.forEach((k, v) -> out.put(String.valueOf(k), v instanceof Map ? stringKeys((Map<Object, Object>) v) : v));
        return out;
    }

    @Override
    public String saveToString() {
        return data.isEmpty() ? "" : yaml().dump(data);
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration c = new YamlConfiguration();
        try {
            if (file.exists()) c.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            Logger.getLogger("Server").severe("Cannot load " + file + ": " + e.getMessage());
        }
        return c;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration c = new YamlConfiguration();
        try (reader) {
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[4096];
            for (int n; (n = reader.read(buf)) > 0; ) sb.append(buf, 0, n);
            c.loadFromString(sb.toString());
        } catch (IOException e) {
            Logger.getLogger("Server").severe("Cannot load configuration: " + e.getMessage());
        }
        return c;
    }
}
