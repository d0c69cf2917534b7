/*
 * Decides whether a chat message is allowed, modified or blocked, and each stage can be skipped
 * through a permission tested with the supplied predicate. Advertising hits, BLOCK rules and flood
 * verdicts return a BLOCK outcome at once, carrying the original message. Censor, warn and repeat
 * capping instead change the working text and record a pending outcome. At the end the pending
 * outcome is returned with the final text.
 */
package com.renvovan.starchat.automod;

import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * The automod pipeline: bypass check → advertising → phrase/regex rules →
 * flood, in that priority order.
 */
public final class AutoModEngine {

    public enum Kind { ALLOW, MODIFY, BLOCK }

    /**
     * When blocking, message holds the untouched input, and otherwise it holds the text to send.
     * Detail carries the matched text.
     */
    public record Outcome(Kind kind, String message, String rule, String action,
                          int points, String notice, String detail) {
        static Outcome allow(String message) {
            return new Outcome(Kind.ALLOW, message, null, null, 0, null, null);
        }
    }

    public record Settings(boolean advertisingEnabled, int advertisingPoints, String advertisingMessage,
                           boolean floodEnabled, int floodPoints, String floodMessage, int maxCharRepeat) {}

    private final Settings settings;
    private final AdvertisingDetector ads;
    private final List<Rule> rules;
    private final FloodTracker flood;

    public AutoModEngine(Settings settings, AdvertisingDetector ads, List<Rule> rules, FloodTracker flood) {
        this.settings = settings;
        this.ads = ads;
        this.rules = List.copyOf(rules);
        this.flood = flood;
    }

    public Outcome evaluate(UUID player, Predicate<String> hasPermission, String message, long now) {
        // The global bypass returns before any stage runs, so the flood tracker never sees this
        // message.
        if (hasPermission.test("starchat.automod.bypass")) return Outcome.allow(message);
        String text = message;
        Outcome pending = null; // first non-block finding, applied only if the message goes out

        if (settings.advertisingEnabled() && !hasPermission.test("starchat.automod.bypass.advertising")) {
            AdvertisingDetector.Hit hit = ads.find(text);
            if (hit != null) {
                return new Outcome(Kind.BLOCK, message, "advertising", "block",
                        settings.advertisingPoints(), settings.advertisingMessage(), hit.kind() + ":" + hit.match());
            }
        }

        if (!rules.isEmpty() && !hasPermission.test("starchat.automod.bypass.rules")) {
            // Preparing once and reusing it across rules avoids re-preparing per rule until a
            // censor changes the text.
            Rule.Prepared prepared = Rule.prepare(text);
            for (Rule r : rules) {
                if (r.bypassPermission() != null && hasPermission.test(r.bypassPermission())) continue;
                Rule.Match m = r.find(text, prepared);
                if (m == null) continue;
                switch (r.action()) {
                    case BLOCK:
                        // A later BLOCK discards any earlier censor or warn and reports the
                        // original message.
                        return new Outcome(Kind.BLOCK, message, r.id(), "block", r.points(), r.message(), m.matched());
                    case CENSOR:
                        text = r.censor(text);
                        prepared = Rule.prepare(text); // later rules match the censored text
                        // Each censoring rule overwrites pending, so the last censor is the one
                        // reported.
                        pending = new Outcome(Kind.MODIFY, text, r.id(), "censor", r.points(), r.message(), m.matched());
                        break;
                    case WARN:
                        // A warn is kept only if nothing is pending yet, and any later censor
                        // replaces it.
                        if (pending == null) {
                            pending = new Outcome(Kind.ALLOW, text, r.id(), "warn", r.points(), r.message(), m.matched());
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        if (settings.floodEnabled() && !hasPermission.test("starchat.automod.bypass.flood")) {
            // Flood is checked on the text after any censoring.
            FloodTracker.Verdict v = flood.check(player, text, now);
            if (v != FloodTracker.Verdict.OK) {
                // Every non-OK verdict other than RATE is reported as "repeat".
                String rule = v == FloodTracker.Verdict.RATE ? "flood" : "repeat";
                return new Outcome(Kind.BLOCK, message, rule, "block",
                        settings.floodPoints(), settings.floodMessage(), rule);
            }
            String capped = FloodTracker.capRepeats(text, settings.maxCharRepeat());
            if (!capped.equals(text)) {
                text = capped;
                // The char-repeat cap is recorded only if no rule already produced a pending
                // outcome.
                if (pending == null) {
                    pending = new Outcome(Kind.MODIFY, text, "char-repeat", "cap", 0, null, null);
                }
            }
        }

        if (pending != null) {
            // Example: a warn (ALLOW) followed by capping "hiiiiii" changes the text, so the
            // result becomes MODIFY while still reporting the warn rule.
            Kind kind = text.equals(message) ? pending.kind() : Kind.MODIFY;
            return new Outcome(kind, text, pending.rule(), pending.action(), pending.points(),
                    pending.notice(), pending.detail());
        }
        // Nothing was found, so the message is sent unchanged.
        return Outcome.allow(message);
    }
}
