/*
 * Turns a Snapshot into one compact JSON object with Gson, clamping numbers and passing most
 * strings through token() or SAFE_TOKEN so their values stay short and limited to a fixed
 * character set. build() produces the report body; token() is also used by TelemetryClient for its
 * User-Agent.
 */
package com.renvovan.starchat.telemetry;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * Builds the telemetry JSON document. Strings are length/charset bounded so
 * nothing unexpected can be smuggled in.
 */
public final class TelemetryPayload {

    /**
     * Written into every report as the schema field.
     */
    public static final int SCHEMA = 1;

    /** Conservative bounded charset for any string field. */
    private static final Pattern SAFE_TOKEN = Pattern.compile("[A-Za-z0-9._+\\-]{1,40}");

    private TelemetryPayload() {
    }

    /** Immutable inputs for one report. */
    public record Snapshot(
            String installId,
            String pluginVersion,
            String serverSoftware,
            String minecraftVersion,
            int javaMajor,
            boolean folia,
            int onlinePlayers,
            long uptimeMinutes,
            String databaseType,
            Set<String> enabledFeatures,
            Map<String, String> addons,
            Map<TelemetryCounters.Counter, Long> counters) {
    }

    public static String build(Snapshot s) {
        JsonObject o = new JsonObject();
        o.addProperty("schema", SCHEMA);
        o.addProperty("installId", s.installId());
        o.addProperty("plugin", "starchat");
        o.addProperty("pluginVersion", token(s.pluginVersion()));
        o.addProperty("software", token(s.serverSoftware()));
        o.addProperty("mcVersion", token(s.minecraftVersion()));
        o.addProperty("javaMajor", s.javaMajor());
        o.addProperty("folia", s.folia());
        // The player count is clamped to 0..100000 and uptime to at least 0.
        o.addProperty("onlinePlayers", Math.max(0, Math.min(s.onlinePlayers(), 100_000)));
        o.addProperty("uptimeMinutes", Math.max(0L, s.uptimeMinutes()));
        // Lower-casing after token() makes values such as MySQL and mysql report the same.
        o.addProperty("database", token(s.databaseType()).toLowerCase(Locale.ROOT));

        JsonArray features = new JsonArray();
        // Copying into a TreeSet sorts the names for a stable order; names that fail the pattern
        // are dropped rather than rewritten.
        for (String f : new TreeSet<>(s.enabledFeatures())) {
            if (SAFE_TOKEN.matcher(f).matches()) {
                features.add(f);
            }
        }
        o.add("features", features);

        JsonObject addons = new JsonObject();
        // An addon id must already be a valid token or its entry is left out; versions are
        // rewritten with token().
        s.addons().forEach((id, ver) -> {
            if (SAFE_TOKEN.matcher(id).matches()) {
                addons.addProperty(id, token(ver));
            }
        });
        o.add("addons", addons);

        JsonObject counters = new JsonObject();
        s.counters().forEach((k, v) ->
                counters.addProperty(k.name().toLowerCase(Locale.ROOT), Math.max(0L, v)));
        o.add("counters", counters);

        return o.toString();
    }

    /** Reduces arbitrary input to a bounded token; never null or unbounded. */
    static String token(String v) {
        if (v == null) {
            return "unknown";
        }
        // Trims, cuts to 40 characters, then replaces each disallowed character with an
        // underscore: " 1.20.4 R0.1 " becomes 1.20.4_R0.1. A blank input comes back empty, which
        // SAFE_TOKEN itself would not match.
        String t = v.trim();
        if (t.length() > 40) {
            t = t.substring(0, 40);
        }
        return SAFE_TOKEN.matcher(t).matches() ? t : t.replaceAll("[^A-Za-z0-9._+\\-]", "_");
    }
}
