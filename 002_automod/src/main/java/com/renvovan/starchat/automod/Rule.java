/*
 * Compiles one moderation rule from its raw entries and tests messages against it. The constructor
 * turns each non-blank entry into one of two forms, chosen by type: a boundary-guarded literal or
 * user regex in `patterns`, or a compacted substring in `keys`. `prepare` derives a folded word
 * view and a compact view of a message once. `find` reads those views, or the raw text for regex
 * rules, so the views must come from the same raw string. `censor` works on the raw text alone,
 * rewriting either regex matches or whole whitespace-delimited or spaced-out tokens.
 */
package com.renvovan.starchat.automod;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * One compiled moderation rule.
 *
 * <p>Three match types:
 * <ul>
 *   <li>{@code word} — tokens matched at whole-word boundaries (after
 *       normalisation + leetspeak folding), so {@code kill} will not fire on
 *       {@code skill}. The default.</li>
 *   <li>{@code contains} — substring match against a compacted copy of the
 *       message (separators stripped), for phrases, so {@code cunt} still
 *       hits {@code c u n t}.</li>
 *   <li>{@code regex} — advanced patterns matched against the raw message.</li>
 * </ul>
 *
 * <p>Immutable. A malformed regex is rejected in the constructor.
 */
public final class Rule {

    public enum Type { WORD, CONTAINS, REGEX }
    public enum Action { BLOCK, CENSOR, WARN }

    /**
     * `matched` holds text from the view that was searched, or the stored key for CONTAINS, not
     * the player's original spelling.
     */
    public record Match(Rule rule, String matched) {}

    /** A run of spaced-out single letters or digits, a run of whitespace, or any other token. */
    private static final Pattern TOKEN = Pattern.compile(TextNormalizer.SPACED.pattern() + "|\\s+|\\S+");

    private final String id;
    private final Type type;
    private final Action action;
    private final int points;
    private final String message;
    private final String bypassPermission;

    /** Compiled word patterns (Type.WORD) or regex patterns (Type.REGEX). */
    private final List<Pattern> patterns = new ArrayList<>();
    /** Compacted substring keys (Type.CONTAINS). */
    private final List<String> keys = new ArrayList<>();

    public Rule(String id, Type type, Action action, int points, String message,
                String bypassPermission, List<String> rawPatterns) {
        this.id = id;
        this.type = type;
        this.action = action;
        this.points = points;
        this.message = message;
        this.bypassPermission = bypassPermission;
        for (String p : rawPatterns) {
            // Null and blank entries are skipped. A rule whose entries are all blank has nothing
            // to match, and `find` returns null for it.
            if (p == null || p.isBlank()) continue;
            switch (type) {
                // Whole-word: entries like `kill` cannot fire on `skill` or `killer`.
                case WORD -> {
                    // The entry goes through `base`, `deleet` and `collapseRuns`, so it can be
                    // compared with the folded `words` view rather than the raw message.
                    String key = TextNormalizer.collapseRuns(
                            TextNormalizer.deleet(TextNormalizer.base(p)));
                    // `Pattern.quote` makes the key literal. The lookarounds reject a match that
                    // has a letter or digit on either side: `kill` inside `skill` fails because
                    // `s` precedes it.
                    patterns.add(Pattern.compile(
                            "(?<![\\p{L}\\p{N}])" + Pattern.quote(key) + "(?![\\p{L}\\p{N}])"));
                }
                case CONTAINS ->
                        keys.add(TextNormalizer.compact(TextNormalizer.deleet(TextNormalizer.base(p))));
                case REGEX -> {
                    try {
                        // Matching is case-insensitive, with Unicode case folding.
                        patterns.add(Pattern.compile(p, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE));
                    } catch (PatternSyntaxException e) {
                        // Rethrown with the rule id and the offending pattern, so one bad regex
                        // stops the whole rule from being built.
                        throw new IllegalArgumentException(
                                "rule '" + id + "': invalid regex '" + p + "': " + e.getDescription());
                    }
                }
            }
        }
    }

    public String id() { return id; }
    public Action action() { return action; }
    public int points() { return points; }
    public String message() { return message; }
    public String bypassPermission() { return bypassPermission; }

    /** Matches against pre-derived message views. Returns null if clean. */
    public Match find(String raw, Prepared prepared) {
        // The first pattern or key that matches wins, in the order of `rawPatterns`.
        switch (type) {
            case WORD -> {
                for (Pattern p : patterns) {
                    Matcher m = p.matcher(prepared.words());
                    if (m.find()) return new Match(this, m.group());
                }
            }
            case CONTAINS -> {
                for (String k : keys) {
                    if (!k.isEmpty() && prepared.compact().contains(k))
                        return new Match(this, k);
                }
            }
            case REGEX -> {
                for (Pattern p : patterns) {
                    Matcher m = p.matcher(raw);
                    if (m.find()) return new Match(this, m.group());
                }
            }
        }
        return null;
    }

    /**
     * Replace this rule's own matches with {@code ***}, leaving the rest of
     * the message intact.
     */
    public String censor(String raw) {
        String out = raw;
        // Regex rules are censored on the raw text, each pattern applied to the output of the
        // previous one.
        if (type == Type.REGEX) {
            for (Pattern p : patterns) {
                // Each match becomes asterisks, at least three of them and otherwise as long as
                // the match: `ab` becomes `***`, `abcde` becomes `*****`.
                out = p.matcher(out).replaceAll(m -> "*".repeat(Math.max(3, m.group().length())));
            }
            return out;
        }

        StringBuilder sb = new StringBuilder();
        // Work token-by-token so original spacing is preserved. Spaced-out letters ("f r e e") are
        // one token, read through the same joined view as `find`.
        Matcher tokens = TOKEN.matcher(raw);
        while (tokens.find()) {
            String token = tokens.group();
            String folded = TextNormalizer.deleet(TextNormalizer.joined(token));
            String norm = TextNormalizer.collapseRuns(folded).trim();
            boolean hit = false;
            if (!norm.isEmpty()) {
                // For CONTAINS rules `patterns` is empty, so this loop finds nothing and only the
                // key check below can hit.
                for (Pattern p : patterns) {
                    if (p.matcher(norm).find()) { hit = true; break; }
                }
                if (!hit && type == Type.CONTAINS) {
                    // Keys are not run-collapsed, so neither is the text they are compared with.
                    String c = TextNormalizer.compact(folded);
                    for (String k : keys) {
                        if (!k.isEmpty() && c.contains(k)) { hit = true; break; }
                    }
                }
            }
            // A hit replaces the whole token, including any punctuation attached to it, with
            // asterisks matching its trimmed length, minimum three.
            sb.append(hit ? "*".repeat(Math.max(3, token.trim().length())) : token);
        }
        return sb.toString();
    }

    /** Per-message derived views, computed once and shared across all rules. */
    public record Prepared(String words, String compact) {}

    public static Prepared prepare(String raw) {
        // `deleet` runs once on the joined text, and both views are derived from that shared
        // result.
        String joined = TextNormalizer.deleet(TextNormalizer.joined(raw));
        return new Prepared(TextNormalizer.collapseRuns(joined),
                TextNormalizer.compact(joined));
    }

    public static Type parseType(String s) {
        // Null defaults to WORD. `Locale.ROOT` keeps case mapping independent of the server
        // locale. An unknown name makes `valueOf` throw `IllegalArgumentException`.
        return Type.valueOf(s == null ? "WORD" : s.trim().toUpperCase(Locale.ROOT));
    }

    public static Action parseAction(String s) {
        // Same parsing as `parseType`, with BLOCK as the default for null.
        return Action.valueOf(s == null ? "BLOCK" : s.trim().toUpperCase(Locale.ROOT));
    }
}
