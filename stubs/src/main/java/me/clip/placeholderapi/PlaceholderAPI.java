/*
 * Stand-in for PlaceholderAPI: fills the player placeholders it can work out from the player itself.
 */
package me.clip.placeholderapi;

import org.bukkit.entity.Player;

public final class PlaceholderAPI {

    private PlaceholderAPI() {}

    public static String setPlaceholders(Player player, String text) {
        if (text == null || player == null) return text;
        return text.replace("%player_name%", player.getName())
                .replace("%player_displayname%", player.getDisplayName())
                .replace("%player_uuid%", player.getUniqueId().toString())
                .replace("%player_world%", player.getWorld().getName())
                .replace("%player_ping%", String.valueOf(player.getPing()));
    }
}
