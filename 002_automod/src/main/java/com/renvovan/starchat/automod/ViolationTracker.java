/*
 * Keeps a decaying point total for each player and reports which configured thresholds a new
 * violation pushes the total past. Each player's `State` sits in a concurrent map and is updated
 * only inside synchronized methods, so updates for different players are also serialised. Decay is
 * lazy: `add` and `points` first subtract what has leaked away since that player's last update,
 * then record the new time.
 */
package com.renvovan.starchat.automod;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-player leaky-bucket violation points with escalating consequences.
 *
 * <p>The clock is passed in by the caller. Points accrue per violation and
 * decay linearly; each configured threshold fires its consequence the first
 * time the bucket reaches it and stays fired until decay drops it back below —
 * so a player who sits at 6 points under a {@code 3} threshold does not get
 * warned on every message.
 */
public final class ViolationTracker {

    private final double decayPerMinute;
    /** points → consequence, ascending. */
    private final NavigableMap<Integer, String> thresholds;

    private static final class State {
        double points;
        /**
         * `Long.MIN_VALUE` marks a state that has never been touched, so the first decay does not
         * subtract anything.
         */
        long at = Long.MIN_VALUE;
        final Set<Integer> fired = ConcurrentHashMap.newKeySet();
    }

    private final Map<UUID, State> states = new ConcurrentHashMap<>();

    public ViolationTracker(double decayPerMinute, Map<Integer, String> thresholds) {
        // A negative rate is clamped to 0, meaning points never decay.
        this.decayPerMinute = Math.max(0, decayPerMinute);
        this.thresholds = new TreeMap<>(thresholds);
    }

    /**
     * Add {@code points} to the player's bucket (time-ms {@code now}) and
     * return the consequences newly crossed by this addition. An empty list
     * means no threshold fired.
     */
    public synchronized List<String> add(UUID player, int points, long now) {
        State s = states.computeIfAbsent(player, k -> new State());
        decay(s, now);
        // Negative points are treated as 0, but the call still applies decay and can report
        // thresholds.
        s.points += Math.max(0, points);
        List<String> out = new ArrayList<>();
        // Selects every threshold at or below the floored total. With thresholds 3 and 6 and a
        // total of 6.5, the floor is 6 and both are returned unless already in `fired`.
        for (var e : thresholds.headMap((int) Math.floor(s.points), true).entrySet()) {
            if (s.fired.add(e.getKey())) {
                out.add(e.getValue());
            }
        }
        return out;
    }

    /**
     * Reading is not passive: it applies decay, updates the stored time and may clear fire-memory.
     */
    public synchronized double points(UUID player, long now) {
        State s = states.get(player);
        if (s == null) return 0;
        decay(s, now);
        return s.points;
    }

    public synchronized void reset(UUID player) {
        // Drops both the points and the fire-memory, so every threshold can fire again.
        states.remove(player);
    }

    private void decay(State s, long now) {
        if (s.at != Long.MIN_VALUE) {
            // Time is in milliseconds. At a rate of 2 per minute, 90 seconds elapsed is 1.5
            // minutes, which removes 3 points.
            double minutes = (now - s.at) / 60000.0;
            s.points = Math.max(0, s.points - decayPerMinute * minutes);
        }
        s.at = now;
        // Reset fire-memory for thresholds the bucket has decayed back below.
        s.fired.removeIf(t -> s.points < t);
    }
}
