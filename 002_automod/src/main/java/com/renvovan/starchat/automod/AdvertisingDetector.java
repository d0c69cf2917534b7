/*
 * Scans a chat message for advertising and returns the first finding as a Hit, or null when
 * nothing is found. It checks IPv4 addresses first, then domain names, then invite codes, and the
 * first match that is not whitelisted wins. The constructor normalises whitelist entries once so
 * that whitelisted can compare them directly. The constructor flags switch the IP and invite
 * checks on or off, while the domain check always runs.
 */
package com.renvovan.starchat.automod;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Server / domain / IP advertising detection. Whitelist wins over all. */
public final class AdvertisingDetector {

    public record Hit(String kind, String match) {}

    private static final String TLDS = "com|net|org|gg|io|me|co|xyz|tk|ml|ga|cf|gq|info|biz|us|eu|tv|cc|ly|ws|pw|top|win|vip|club|store|shop|pro|dev|fun|online|site|space|live|host|network|games|world|"
            + "es|mx|ar|cl|pe|uk|de|fr|ru|br|pl|nl|it|ca|au|in|su|lol|mc|ovh|link|icu|app|cloud|zone|one|gs|sh";
    /**
     * Each label is 1 to 63 characters and cannot start or end with a hyphen, and group 1 holds
     * the whole domain. The lookarounds stop a match from starting or ending inside a longer word.
     */
    private static final Pattern DOMAIN = Pattern.compile(
            "(?<![a-z0-9-])((?:[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.)+(?:" + TLDS + "))(?![a-z0-9])");
    /**
     * Comma or colon may stand in for the dots, so "10,0,0,1" matches. The digit lookarounds
     * reject groups cut from longer numbers, and the 0–255 range is checked afterwards by
     * validOctets.
     */
    private static final Pattern IPV4 = Pattern.compile("(?<![0-9.])(\\d{1,3})[.,:](\\d{1,3})[.,:](\\d{1,3})[.,:](\\d{1,3})(?![0-9])");
    private static final Pattern INVITE = Pattern.compile("(?:discord(?:app)?(?:gg|comin?vite)|dscgg|discordme)[a-z0-9]{2,}");

    private final List<String> whitelist;
    private final boolean blockIps;
    private final boolean blockInvites;

    public AdvertisingDetector(List<String> whitelist, boolean blockIps, boolean blockInvites) {
        this.whitelist = whitelist.stream().map(s -> s.toLowerCase(Locale.ROOT).trim())
                .filter(s -> !s.isEmpty()).toList();
        this.blockIps = blockIps;
        this.blockInvites = blockInvites;
    }

    public Hit find(String raw) {
        String joined = TextNormalizer.joined(raw);

        if (blockIps) {
            Matcher m = IPV4.matcher(joined);
            while (m.find()) {
                if (validOctets(m) && !whitelisted(m.group())) return new Hit("ip", m.group());
            }
        }

        // Domain: once on the joined text, once de-leeted.
        for (String candidate : new String[]{joined, TextNormalizer.deleet(joined)}) {
            Matcher m = DOMAIN.matcher(candidate);
            // A whitelisted domain is skipped and the scan continues, so a message with one
            // allowed and one unknown domain still hits on the unknown one.
            while (m.find()) {
                String d = m.group(1);
                if (!whitelisted(d)) return new Hit("domain", d);
            }
        }

        if (blockInvites) {
            String compact = TextNormalizer.compact(TextNormalizer.deleet(joined));
            Matcher m = INVITE.matcher(compact);
            if (m.find()) {
                // The whitelist defends here too: allowing discord.gg means invite links pass.
                if (!whitelisted("discord.gg")) return new Hit("invite", m.group());
            }
        }
        return null;
    }

    private static boolean validOctets(Matcher m) {
        for (int i = 1; i <= 4; i++) {
            // Each group has at most three digits, so parseInt cannot overflow here.
            if (Integer.parseInt(m.group(i)) > 255) return false;
        }
        return true;
    }

    /** Entry "plex.tv" passes plex.tv and status.plex.tv, but not evilplex.tv. */
    private boolean whitelisted(String domain) {
        String d = domain.toLowerCase(Locale.ROOT);
        for (String w : whitelist) {
            // Whitelist entries were lowercased in the constructor and d is lowercased above, so
            // the comparison ignores case.
            if (d.equals(w) || d.endsWith("." + w)) return true;
        }
        return false;
    }
}
