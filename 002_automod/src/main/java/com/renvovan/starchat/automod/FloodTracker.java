/*
 * Keeps a bounded, time-pruned history of normalized messages per player and judges each new
 * message against the rate and repeat limits. Only a message that passes is recorded. The player's
 * deque is locked during a check, so checks for one player run one at a time while different
 * players proceed in parallel.
 */
package com.renvovan.starchat.automod;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-player message timeline behind the spam rules.
 *
 * <p>Two detectors share the history:</p>
 * <ul>
 *   <li><b>Rate</b>: {@code maxMessages} messages already inside
 *       {@code windowSeconds}.</li>
 *   <li><b>Repetition</b>: a message at least {@code repeatSimilarity} similar
 *       (on the normalized text) to one of the {@code repeatHistory}
 *       most recent inside {@code repeatWindowSeconds}.</li>
 * </ul>
 * Messages flagged as rate or repeat are not recorded.
 */
public final class FloodTracker {

    public enum Verdict { OK, RATE, REPEAT }

    private record Entry(long at, String text) { }

    private final int maxMessages;
    private final long windowMs;
    private final double repeatSimilarity;
    private final long repeatWindowMs;
    private final int repeatHistory;

    private final Map<UUID, Deque<Entry>> history = new ConcurrentHashMap<>();

    public FloodTracker(int maxMessages, int windowSeconds, double repeatSimilarity,
                        int repeatWindowSeconds, int repeatHistory) {
        // Both counts are clamped to at least 1. Seconds become milliseconds in long arithmetic.
        this.maxMessages = Math.max(1, maxMessages);
        this.windowMs = windowSeconds * 1000L;
        this.repeatSimilarity = repeatSimilarity;
        this.repeatWindowMs = repeatWindowSeconds * 1000L;
        this.repeatHistory = Math.max(1, repeatHistory);
    }

    public Verdict check(UUID player, String rawMessage, long now) {
        // Normalized form: joined, de-leeted and compacted.
        String norm = TextNormalizer.compact(TextNormalizer.deleet(TextNormalizer.joined(rawMessage)));
        // computeIfAbsent gives each player a single deque, which also serves as that player's
        // lock.
        Deque<Entry> q = history.computeIfAbsent(player, k -> new ArrayDeque<>());
        synchronized (q) {
            // Prune outside the longer window.
            long keep = Math.max(windowMs, repeatWindowMs);
            while (!q.isEmpty() && now - q.peekFirst().at() > keep) q.pollFirst();

            // With maxMessages 5 and an 8 s window, five recorded messages in the last 8 s make
            // the sixth RATE, and it is not added.
            long inWindow = q.stream().filter(e -> now - e.at() <= windowMs).count();
            if (inWindow >= maxMessages) return Verdict.RATE;

            // Normalized texts under three characters skip the repeat check. Only the newest
            // repeatHistory entries are compared, newest first; an entry outside the repeat window
            // is skipped but still counts toward that limit.
            if (norm.length() >= 3) {
                Iterator<Entry> it = q.descendingIterator();
                for (int seen = 0; it.hasNext() && seen < repeatHistory; seen++) {
                    Entry e = it.next();
                    if (now - e.at() > repeatWindowMs) continue;
                    if (TextNormalizer.similarity(norm, e.text()) >= repeatSimilarity) {
                        return Verdict.REPEAT;
                    }
                }
            }
            // The deque is then trimmed, oldest first, to maxMessages + repeatHistory + 4 entries,
            // e.g. 5 + 3 + 4 = 12.
            q.addLast(new Entry(now, norm));
            while (q.size() > maxMessages + repeatHistory + 4) q.pollFirst();
            return Verdict.OK;
        }
    }

    /** Collapse runs of one character longer than {@code max} down to {@code max}. */
    public static String capRepeats(String s, int max) {
        // Counts consecutive equal characters, so with max 3, heyyyyyy becomes heyyy. A max of 0
        // or less returns the input unchanged.
        if (max <= 0) return s;
        StringBuilder sb = new StringBuilder(s.length());
        char prev = 0;
        int run = 0;
        for (char c : s.toCharArray()) {
            run = (c == prev) ? run + 1 : 1;
            prev = c;
            if (run <= max) sb.append(c);
        }
        return sb.toString();
    }

    public void forget(UUID player) {
        history.remove(player);
    }
}
