/* Stand-in for Bukkit's PluginDescriptionFile: plugin.yml read with SnakeYAML. */
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile {

    private final Map<String, Object> yaml;

    public PluginDescriptionFile(InputStream in) {
        Map<String, Object> m = new Yaml().load(in);
        this.yaml = m == null ? new LinkedHashMap<>() : m;
    }

    /**
     * A missing key gives the string "null"; Bukkit's constructor instead rejects a plugin.yml
     * that lacks name, version or main.
     */
    public String getName() { return String.valueOf(yaml.get("name")); }
    public String getVersion() { return String.valueOf(yaml.get("version")); }
    public String getMain() { return String.valueOf(yaml.get("main")); }
    public List<String> getDepend() { return list("depend"); }
    public List<String> getSoftDepend() { return list("softdepend"); }

    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        Object c = yaml.get("commands");
        return c instanceof Map ? (Map<String, Map<String, Object>>) c : Map.of();
    }

    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getPermissions() {
        Object c = yaml.get("permissions");
        return c instanceof Map ? (Map<String, Map<String, Object>>) c : Map.of();
    }

    @SuppressWarnings("unchecked")
    private List<String> list(String key) {
        Object v = yaml.get(key);
        return v instanceof List ? (List<String>) v : List.of();
    }
}
