/*
 * Turns the colour codes used throughout the configs into what the server shows: "&" codes become
 * section-sign codes and "&#RRGGBB" becomes the hex form (§x§R§R§G§G§B§B). Also builds hover
 * components from such text and strips codes for comparisons.
 */
package com.renvovan.starchat.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.ChatColor;

public final class ColorUtils {

    private static final Pattern HEX = Pattern.compile("&#([0-9a-fA-F]{6})");

    private ColorUtils() {}

    /** Null becomes an empty string. */
    public static String colorize(String text) {
        if (text == null) return "";
        Matcher m = HEX.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            StringBuilder rep = new StringBuilder("&x");
            for (char c : m.group(1).toCharArray()) rep.append('&').append(c);
            m.appendReplacement(sb, Matcher.quoteReplacement(rep.toString()));
        }
        m.appendTail(sb);
        return ChatColor.translateAlternateColorCodes('&', sb.toString());
    }

    /** The components a hover Text shows for the given (uncoloured) text. */
    public static BaseComponent[] createHoverComponents(String text) {
        return TextComponent.fromLegacyText(colorize(text));
    }

    public static String stripColors(String text) {
        return ChatColor.stripColor(text);
    }
}
