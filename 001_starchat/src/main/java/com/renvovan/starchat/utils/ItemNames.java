/*
 * Converts an item's display name to legacy text, decoding it through the BungeeCord component
 * serializer only when its trimmed text is wrapped like a JSON object or an array of objects.
 */
package com.renvovan.starchat.utils;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.chat.ComponentSerializer;

import org.bukkit.inventory.meta.ItemMeta;

/**
 * Helpers for reading item display names.
 *
 * <p>A display name may come back either as plain legacy-section text or as
 * a JSON chat component. {@link #displayName(ItemMeta)} handles both cases.</p>
 */
public final class ItemNames {

    private ItemNames() {}

    /**
     * Returns the item's display name as legacy text, decoding JSON-format
     * names if present. Falls back to the raw name if decoding fails, and
     * returns an empty string if there is no name.
     */
    public static String displayName(ItemMeta meta) {
        String raw = meta.getDisplayName();
        if (raw == null) return "";
        String trimmed = raw.trim();
        // A cheap shape check before parsing: "[{...}]" or "{...}" passes, while "Sword" does not.
        boolean looksLikeJson = (trimmed.startsWith("{") && trimmed.endsWith("}"))
                || (trimmed.startsWith("[{") && trimmed.endsWith("}]"));
        // A non-JSON name is returned untrimmed, not as the trimmed copy.
        if (!looksLikeJson) return raw;
        try {
            BaseComponent[] parts = ComponentSerializer.parse(trimmed);
            StringBuilder out = new StringBuilder();
            // Each parsed component's legacy text is appended in order, so formatting codes carry
            // over.
            for (BaseComponent p : parts) {
                out.append(p.toLegacyText());
            }
            return out.toString();
        } catch (RuntimeException ignored) {
            return raw;
        }
    }
}
