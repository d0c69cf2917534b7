/*
 * Keeps one LongAdder per Counter constant so chat code can count events without locking. For each
 * report the telemetry client drains all of them into a plain map, and after a failed send it adds
 * those values back with restore().
 */
package com.renvovan.starchat.telemetry;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.atomic.LongAdder;

/**
 * Lock-free counters drained on every report. Callers pass nothing but an
 * enum constant, so only aggregate counts are recorded here.
 */
public final class TelemetryCounters {

    public enum Counter {
        PUBLIC_MESSAGES,
        PRIVATE_MESSAGES,
        STAFF_MESSAGES,
        MENTIONS,
        FILTER_BLOCKS,
        ADDON_FILTER_BLOCKS,
        REMOTE_MESSAGES,
        DB_ERRORS,
        ADDON_ERRORS,
    }

    /**
     * The constructor fills this map with an entry for every constant, so the lookups in inc and
     * restore always find an adder.
     */
    private final Map<Counter, LongAdder> counters = new EnumMap<>(Counter.class);

    public TelemetryCounters() {
        for (Counter c : Counter.values()) {
            counters.put(c, new LongAdder());
        }
    }

    /** Hot-path increment: a single LongAdder add. */
    public void inc(Counter c) {
        counters.get(c).increment();
    }

    /** Reads and resets every counter. */
    public Map<Counter, Long> drain() {
        Map<Counter, Long> out = new EnumMap<>(Counter.class);
        for (Map.Entry<Counter, LongAdder> e : counters.entrySet()) {
            out.put(e.getKey(), e.getValue().sumThenReset());
        }
        return out;
    }

    /** Restores values after a failed send so stats survive connectivity blips. */
    public void restore(Map<Counter, Long> values) {
        // Adds rather than sets, so events counted since the drain are kept: 5 drained plus 2 new
        // gives 7 after restore.
        values.forEach((k, v) -> counters.get(k).add(v));
    }
}
