/*
 * Stand-in for Bukkit's ConfigurationSection: a view of one path inside a YAML tree held as nested
 * maps, with a second tree of defaults that reads without a given default fall back to. Only the
 * members the plug-ins call.
 */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {

    protected final ConfigurationSection root;
    protected final String path;
    protected Map<String, Object> data = new LinkedHashMap<>();
    protected ConfigurationSection defaults;
    private final Map<String, List<String>> comments = new LinkedHashMap<>();
    private final Map<String, List<String>> inlineComments = new LinkedHashMap<>();

    protected ConfigurationSection() {
        this.root = this;
        this.path = "";
    }

    private ConfigurationSection(ConfigurationSection root, String path) {
        this.root = root;
        this.path = path;
    }

    private String full(String p) {
        return path.isEmpty() || p.isEmpty() ? path + p : path + "." + p;
    }

    @SuppressWarnings("unchecked")
    private static Object lookup(Map<String, Object> map, String p) {
        Object cur = map;
        for (String part : p.split("\\.")) {
            if (!(cur instanceof Map)) return null;
            cur = ((Map<String, Object>) cur).get(part);
        }
        return cur;
    }

    private Object own(String p) {
        String f = full(p);
        return f.isEmpty() ? root.data : lookup(root.data, f);
    }

    private Object fallback(String p) {
        ConfigurationSection d = root.defaults;
        return d == null ? null : d.get(full(p));
    }

    public Object get(String p) {
        Object v = own(p);
        if (v == null) v = fallback(p);
        return v instanceof Map ? new ConfigurationSection(root, full(p)) : v;
    }

    /** Like Bukkit: a given default is returned for a missing path; the defaults tree is not read. */
    public Object get(String p, Object def) {
        Object v = own(p);
        return v == null ? def : v instanceof Map ? new ConfigurationSection(root, full(p)) : v;
    }

    @SuppressWarnings("unchecked")
    public void set(String p, Object value) {
        String[] parts = full(p).split("\\.");
        Map<String, Object> cur = root.data;
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = cur.get(parts[i]);
            if (!(next instanceof Map)) {
                if (value == null) return;
                next = new LinkedHashMap<String, Object>();
                cur.put(parts[i], next);
            }
            cur = (Map<String, Object>) next;
        }
        if (value == null) cur.remove(parts[parts.length - 1]);
        else cur.put(parts[parts.length - 1], value instanceof ConfigurationSection s ? s.values() : value);
    }

    /** The raw values below this section, nested sections as maps. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> values() {
        Object v = own("");
        return v instanceof Map ? (Map<String, Object>) v : new LinkedHashMap<>();
    }

    public ConfigurationSection createSection(String p) {
        set(p, new LinkedHashMap<String, Object>());
        return new ConfigurationSection(root, full(p));
    }

    /**
     * This returns a view that reads through to the defaults, unlike Bukkit. When only the
     * defaults hold the path, Bukkit creates an empty section in the tree itself.
     */
    public ConfigurationSection getConfigurationSection(String p) {
        Object v = get(p);
        return v instanceof ConfigurationSection s ? s : null;
    }

    @SuppressWarnings("unchecked")
    public Set<String> getKeys(boolean deep) {
        Object v = own("");
        // A section missing from the tree lists the keys of its default section here. Bukkit adds
        // default keys only when copyDefaults is on.
        if (!(v instanceof Map) && root.defaults != null) {
            ConfigurationSection d = root.defaults.getConfigurationSection(path);
            return d == null ? new LinkedHashSet<>() : d.getKeys(deep);
        }
        Set<String> keys = new LinkedHashSet<>();
        if (v instanceof Map) collect((Map<String, Object>) v, "", deep, keys);
        return keys;
    }

    @SuppressWarnings("unchecked")
    private static void collect(Map<String, Object> map, String prefix, boolean deep, Set<String> out) {
        for (Map.Entry<String, Object> e : map.entrySet()) {
            String key = prefix + e.getKey();
            out.add(key);
            if (deep && e.getValue() instanceof Map) collect((Map<String, Object>) e.getValue(), key + ".", true, out);
        }
    }

    public boolean contains(String p) {
        return get(p) != null;
    }

    public boolean contains(String p, boolean ignoreDefault) {
        return ignoreDefault ? own(p) != null : contains(p);
    }

    public boolean isSet(String p) {
        return own(p) != null;
    }

    public String getString(String p) {
        Object d = fallback(p);
        return getString(p, d == null || d instanceof ConfigurationSection ? null : String.valueOf(d));
    }

    public String getString(String p, String def) {
        Object v = get(p, null);
        return v == null || v instanceof ConfigurationSection ? def : String.valueOf(v);
    }

    public int getInt(String p) {
        return getInt(p, fallback(p) instanceof Number n ? n.intValue() : 0);
    }

    public int getInt(String p, int def) {
        return get(p, null) instanceof Number n ? n.intValue() : def;
    }

    public long getLong(String p) {
        return getLong(p, fallback(p) instanceof Number n ? n.longValue() : 0L);
    }

    public long getLong(String p, long def) {
        return get(p, null) instanceof Number n ? n.longValue() : def;
    }

    public double getDouble(String p, double def) {
        return get(p, null) instanceof Number n ? n.doubleValue() : def;
    }

    public boolean getBoolean(String p) {
        return getBoolean(p, fallback(p) instanceof Boolean b && b);
    }

    public boolean getBoolean(String p, boolean def) {
        return get(p, null) instanceof Boolean b ? b : def;
    }

    public boolean isBoolean(String p) {
        return get(p) instanceof Boolean;
    }

    public boolean isList(String p) {
        return get(p) instanceof List;
    }

    public List<?> getList(String p) {
        return get(p) instanceof List<?> l ? l : null;
    }

    public List<String> getStringList(String p) {
        List<String> out = new ArrayList<>();
        if (get(p) instanceof List<?> l) {
            // Any scalar is kept as text here, unlike Bukkit, which keeps only strings and
            // primitive wrappers.
            for (Object o : l) if (o != null && !(o instanceof Map) && !(o instanceof List)) out.add(String.valueOf(o));
        }
        return out;
    }

    public List<Integer> getIntegerList(String p) {
        List<Integer> out = new ArrayList<>();
        if (get(p) instanceof List<?> l) {
            for (Object o : l) {
                if (o instanceof Number n) out.add(n.intValue());
                else if (o instanceof String s) {
                    // Strings are trimmed and characters are skipped here, unlike Bukkit, which
                    // parses strings untrimmed and turns a character into its code.
                    try { out.add(Integer.parseInt(s.trim())); } catch (NumberFormatException ignored) { }
                }
            }
        }
        return out;
    }

    public List<String> getComments(String p) {
        return root.comments.getOrDefault(full(p), Collections.emptyList());
    }

    public void setComments(String p, List<String> c) {
        root.comments.put(full(p), c);
    }

    public List<String> getInlineComments(String p) {
        return root.inlineComments.getOrDefault(full(p), Collections.emptyList());
    }

    public void setInlineComments(String p, List<String> c) {
        root.inlineComments.put(full(p), c);
    }
}
