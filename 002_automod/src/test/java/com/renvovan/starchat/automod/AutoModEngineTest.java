/*
 * Unit tests for the moderation engine, the advertising detector, the violation tracker and the
 * plugin's duration helpers. Each test builds its own engine or tracker. Messages go through
 * evaluate with a player id, a permission check and a timestamp in milliseconds. The tests then
 * read the outcome's kind, the name of the rule that fired, or the rewritten message.
 */
package com.renvovan.starchat.automod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class AutoModEngineTest {

    /**
     * One shared sender id. The flood test makes a second id where it needs a sender with no
     * earlier messages.
     */
    private static final UUID P = new UUID(1, 1);

    /**
     * Every engine gets the same settings and a detector that whitelists example.org, so only the
     * rules and the flood tracker vary between tests.
     */
    private static AutoModEngine engine(FloodTracker flood, Rule... rules) {
        return new AutoModEngine(new AutoModEngine.Settings(true, 5, "no ads", true, 2, "slow", 4),
                new AdvertisingDetector(List.of("example.org"), true, true), List.of(rules), flood);
    }

    private static FloodTracker flood() {
        return new FloodTracker(3, 8, 0.85, 30, 3);
    }

    @Test
    void wordRulesMatchWholeWordsThroughLeetAndRuns() {
        Rule kill = new Rule("kill", Rule.Type.WORD, Rule.Action.BLOCK, 2, "no", null, List.of("kill"));
        AutoModEngine e = engine(flood(), kill);
        // "skill" contains "kill" but is allowed, so WORD rules must match whole words only.
        assertEquals(AutoModEngine.Kind.ALLOW, e.evaluate(P, p -> false, "nice skill", 0).kind());
        // Digits, letter case and repeated letters are expected to fold back to "kill".
        assertEquals("kill", e.evaluate(P, p -> false, "K1IIILL you", 1000).rule());
        // The bypass permission lets the very same word through.
        assertEquals(AutoModEngine.Kind.ALLOW, e.evaluate(P, p -> p.equals("starchat.automod.bypass"), "kill", 2000).kind());
    }

    @Test
    void containsRulesIgnoreSpacingAndCensorRulesRewrite() {
        Rule scam = new Rule("scam", Rule.Type.CONTAINS, Rule.Action.BLOCK, 5, null, null, List.of("free nitro"));
        Rule mild = new Rule("mild", Rule.Type.WORD, Rule.Action.CENSOR, 1, null, null, List.of("darn"));
        AutoModEngine e = engine(flood(), scam, mild);
        // Single letters with spaces between them still hit a CONTAINS rule.
        assertEquals("scam", e.evaluate(P, p -> false, "f r e e  n i t r o", 0).rule());
        AutoModEngine.Outcome o = e.evaluate(P, p -> false, "oh darn it", 1000);
        assertEquals(AutoModEngine.Kind.MODIFY, o.kind());
        // A CENSOR rule rewrites the message instead of blocking it, with one asterisk per letter
        // of the word.
        assertEquals("oh **** it", o.message());
        // The spaced-out "d a r n" is matched and replaced by a single four-star mask.
        assertEquals("oh **** it", engine(flood(), mild).evaluate(P, p -> false, "oh d a r n it", 0).message());
        Rule grass = new Rule("grass", Rule.Type.CONTAINS, Rule.Action.CENSOR, 1, null, null, List.of("grass"));
        assertEquals("touch ****", engine(flood(), grass).evaluate(P, p -> false, "touch grass", 0).message());
    }

    @Test
    void advertisingFindsDomainsIpsAndInvitesButNotTheWhitelist() {
        AdvertisingDetector ads = new AdvertisingDetector(List.of("example.org"), true, true);
        // A domain written with spaced dots is reported joined back together.
        assertEquals(new AdvertisingDetector.Hit("domain", "play.evil.net"), ads.find("join play . evil . net"));
        assertEquals("ip", ads.find("connect 10,0,0,1").kind());
        assertEquals("invite", ads.find("discord gg abc123").kind());
        assertNull(ads.find("see status.example.org"));
        // An octet above 255 means the text is not taken as an IP address.
        assertNull(ads.find("version 300.1.2.3"));
    }

    @Test
    void floodBlocksRateAndRepeatsAndCapsCharacterRuns() {
        AutoModEngine e = engine(flood());
        assertEquals(AutoModEngine.Kind.ALLOW, e.evaluate(P, p -> false, "hello there", 0).kind());
        // A near copy of the previous line, one character longer and 100 ms later, counts as a
        // repeat.
        assertEquals("repeat", e.evaluate(P, p -> false, "hello there!", 100).rule());
        e.evaluate(P, p -> false, "second", 200);
        e.evaluate(P, p -> false, "third one", 300);
        // After the four earlier lines, the message at 400 ms is blocked as flood.
        assertEquals("flood", e.evaluate(P, p -> false, "fourth", 400).rule());
        // A fresh sender has no earlier lines. Its run of seven y's is cut to four and the message
        // is modified, not blocked.
        assertEquals("heyyyy", e.evaluate(new UUID(2, 2), p -> false, "heyyyyyyy", 0).message());
    }

    @Test
    void escalationFiresEachThresholdOnceAndPointsDecay() {
        ViolationTracker v = new ViolationTracker(1.0, Map.of(3, "warn", 6, "mute:10m"));
        // Trace: 2 points stays below 3. Adding 2 more reaches 4 and fires warn. Adding 3 reaches
        // 7 and fires the mute. Adding 1 reaches 8 and fires nothing, because each threshold fires
        // once.
        assertEquals(List.of(), v.add(P, 2, 0));
        assertEquals(List.of("warn"), v.add(P, 2, 0));
        assertEquals(List.of("mute:10m"), v.add(P, 3, 0));
        assertEquals(List.of(), v.add(P, 1, 0));
        // The 8 points fall to 5 after three minutes, which is one point per minute.
        assertEquals(5.0, v.points(P, 3 * 60_000), 1e-9);
        // Ten minutes is 600,000 ms. A spelled-out unit is rejected with -1, and 5,400,000 ms
        // formats as "1h 30m".
        assertEquals(600_000, AutoModPlugin.parseDuration("10m"));
        assertEquals(-1, AutoModPlugin.parseDuration("10 minutes"));
        assertEquals("1h 30m", AutoModPlugin.formatDuration(5_400_000));
    }
}
