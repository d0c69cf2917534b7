/*
 * Keeps chat filters in run order and passes a message through them one at a time. Registration
 * sorts a copy under a lock and inserts the new filter at its place in the copy-on-write list, and
 * removal takes the same lock, while run reads the list directly, so a run iterates over a fixed
 * snapshot. Each filter sees the text as left by earlier MODIFY decisions, and the first BLOCK ends
 * the run. Exceptions from filters go to the error sink supplied at construction.
 */
package com.renvovan.starchat.api.impl;

import com.renvovan.starchat.api.ChatFilter;
import com.renvovan.starchat.api.ChatRoute;
import com.renvovan.starchat.api.FilterDecision;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import org.bukkit.entity.Player;

/**
 * Priority-ordered filter chain. Filters run in ascending priority
 * (lower first); a BLOCK decision stops the chain, MODIFY rewrites the
 * message and continues, and a filter that throws is skipped (and reported
 * via the supplied handler) so it never disrupts chat.
 */
public final class FilterChain {

    /** A registered filter. */
    public record Entry(Object owner, ChatFilter filter, int priority, long seq) {}

    private final CopyOnWriteArrayList<Entry> entries = new CopyOnWriteArrayList<>();
    private final BiConsumer<Object, Throwable> errorSink;
    /**
     * Registration counter, advanced only inside the synchronized register method and used only to
     * break priority ties.
     */
    private long seq = 0;

    /**
     * @param errorSink called with the owning plugin object and the thrown
     *                  error when a filter throws
     */
    public FilterChain(BiConsumer<Object, Throwable> errorSink) {
        this.errorSink = errorSink;
    }

    /**
     * Registers a filter.
     *
     * @param owner    the registering plugin
     * @param filter   the filter
     * @param priority run order; lower runs first
     */
    public synchronized void register(Object owner, ChatFilter filter, int priority) {
        List<Entry> copy = new ArrayList<>(entries);
        Entry entry = new Entry(owner, filter, priority, seq++);
        copy.add(entry);
        // Equal priorities keep registration order through seq: registering A(5), B(1), C(5) gives
        // the run order B, A, C.
        copy.sort(Comparator.comparingInt(Entry::priority).thenComparingLong(Entry::seq));
        entries.add(copy.indexOf(entry), entry);
    }

    /**
     * Removes every filter registered by the given owner.
     *
     * @param owner the plugin
     */
    public synchronized void unregisterAll(Object owner) {
        entries.removeIf(e -> e.owner().equals(owner));
    }

    /** @return true when no filters are registered */
    public boolean isEmpty() {
        return entries.isEmpty();
    }

    /** @return the number of registered filters */
    public int size() {
        return entries.size();
    }

    /**
     * Runs the chain.
     *
     * @param sender  sender
     * @param message original message
     * @param route   message route
     * @return the final decision; {@code BLOCK} if any filter blocked
     */
    public FilterDecision run(Player sender, String message, ChatRoute route) {
        String current = message;
        boolean modified = false;
        String lastReason = null;
        for (Entry e : entries) {
            FilterDecision d;
            try {
                // Catching Throwable means even Errors thrown by a filter are sent to the sink,
                // and that filter is skipped.
                d = e.filter().check(sender, current, route);
            } catch (Throwable t) {
                errorSink.accept(e.owner(), t);
                continue;
            }
            // A null decision is treated like ALLOW.
            if (d == null) {
                continue;
            }
            switch (d.action()) {
                case BLOCK:
                    // Block ends the chain immediately and keeps the
                    // original message.
                    return FilterDecision.block(message, d.reason(), d.notifyText());
                case MODIFY:
                    // Later filters receive the rewritten text, and only the reason of the latest
                    // MODIFY survives.
                    current = d.message();
                    modified = true;
                    lastReason = d.reason();
                    break;
                default:
                    break;
            }
        }
        // Example: filter 1 turns "hi" into "hey" with reason r1 and filter 2 allows, so the
        // result is MODIFY "hey" r1. With no MODIFY, the ALLOW carries the unchanged input.
        return modified ? FilterDecision.modify(current, lastReason) : FilterDecision.allow(current);
    }
}
