/*
 * Rewrites @name tokens in chat text into a configured highlight and alerts the named online
 * players with a sound and a title. processMentions checks the feature switch and the sender's
 * permission, then scans with a regex and replaces only the names of online players other than the
 * sender. A concurrent set of UUIDs records players who turned alerts off. togglePing flips a
 * player's entry and saves the value, setPingDisabledFromDb fills the set from stored data without
 * writing back, and cleanup drops an entry from memory.
 */
package com.renvovan.starchat.chat;

import com.renvovan.starchat.StarChat;
import com.renvovan.starchat.telemetry.TelemetryCounters;
import com.renvovan.starchat.utils.ColorUtils;
import com.renvovan.starchat.utils.FoliaScheduler;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/**
 * Handles @mention functionality for players.
 */
public class MentionManager {

    /** The main plugin instance. */
    private final StarChat plugin;

    /** Set of players who have disabled mention pings. */
    private final Set<UUID> disabledPlayers = ConcurrentHashMap.newKeySet();

    /** Pattern for matching @mentions. */
    private static final Pattern MENTION_PATTERN = Pattern.compile("@(\\w+)");

    public MentionManager(StarChat plugin) {
        this.plugin = plugin;
    }

    /**
     * Checks if mentions are enabled in config.
     *
     * @return true if mentions are enabled
     */
    public boolean isEnabled() {
        return plugin.getConfigManager().getSettingsConfig().getBoolean("Features.mentions.enabled", true);
    }

    /**
     * Processes mentions in a message.
     *
     * @param message the message to process
     * @param sender  the player who sent the message
     * @return the processed message with mentions highlighted
     */
    public String processMentions(String message, Player sender) {
        // Both early exits return the text untouched, so no alerts fire and nothing is counted.
        if (!isEnabled()) {
            return message;
        }

        if (!sender.hasPermission("starchat.mention.use")) {
            return message;
        }

        FileConfiguration settings = plugin.getConfigManager().getSettingsConfig();
        // %p% in the prefix is replaced by the name exactly as typed after the @.
        String prefix = settings.getString("Features.mentions.prefix", "<aqua>@%p%</aqua>");

        Matcher matcher = MENTION_PATTERN.matcher(message);
        StringBuffer sb = new StringBuffer();

        // Example: "hi @Steve!" with Steve online becomes "hi <aqua>@Steve</aqua>&r!" using the
        // default prefix, while "@ghost" for an offline name stays as typed.
        while (matcher.find()) {
            String mentionedName = matcher.group(1);
            Player mentioned = Bukkit.getPlayerExact(mentionedName);

            // Self-mentions and unknown or offline names are left as typed and alert no one.
            if (mentioned != null && mentioned.isOnline() && !mentioned.equals(sender)) {
                // Players with alerts disabled get no sound or title, but their name is still
                // highlighted and the mention is still counted.
                if (!disabledPlayers.contains(mentioned.getUniqueId())) {
                    if (settings.getBoolean("Features.mentions.sound.enabled", true)) {
                        String soundName = settings.getString("Features.mentions.sound.name", "block.note_block.pling");
                        FoliaScheduler.playSoundForPlayer(plugin, mentioned, soundName, 1.0f, 1.0f);
                    }

                    if (settings.getBoolean("Features.mentions.title.enabled", true)) {
                        String title = ColorUtils.colorize(settings.getString("Features.mentions.title.title", "&cYou have been mentioned!")
                                .replace("%player_name%", sender.getName()));
                        String subtitle = ColorUtils.colorize(settings.getString("Features.mentions.title.subtitle", "&f%player_name% mentioned you in chat!")
                                .replace("%player_name%", sender.getName()));

                        FoliaScheduler.sendTitleForPlayer(plugin, mentioned, title, subtitle, 10, 40, 10);
                    }
                }

                plugin.getTelemetryCounters().inc(TelemetryCounters.Counter.MENTIONS);

                // The replacement is quoted so '$' and '\' in the configured
                // prefix are kept literally.
                // &r stops the mention color bleeding into the rest of the message.
                String replacement = prefix.replace("%p%", mentionedName) + "&r";
                matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
            } else {
                // The raw match holds only '@' and word characters, so it needs no quoting.
                matcher.appendReplacement(sb, matcher.group());
            }
        }

        // Copies the text after the last match; with no matches, the result equals the input.
        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * Toggles ping notifications for a player.
     *
     * @param uuid the player's UUID
     */
    public void togglePing(UUID uuid) {
        boolean newDisabled;
        if (disabledPlayers.contains(uuid)) {
            disabledPlayers.remove(uuid);
            newDisabled = false;
        } else {
            disabledPlayers.add(uuid);
            newDisabled = true;
        }
        // Saves "true" or "false" under "ping:disabled", after the in-memory set has already
        // changed.
        plugin.getDatabaseManager().setPlayerData(uuid, "ping:disabled", String.valueOf(newDisabled));
    }

    /**
     * Checks if ping notifications are enabled for a player.
     *
     * @param uuid the player's UUID
     * @return true if ping notifications are enabled
     */
    public boolean isPingEnabled(UUID uuid) {
        return !disabledPlayers.contains(uuid);
    }

    /**
     * Sets the ping-disabled state directly on the in-memory cache, without
     * writing back to the database.
     *
     * @param uuid     the player's UUID
     * @param disabled true if ping notifications should be disabled
     */
    public void setPingDisabledFromDb(UUID uuid, boolean disabled) {
        // Used when loading stored preferences, so it skips the database write that togglePing
        // performs.
        if (disabled) {
            disabledPlayers.add(uuid);
        } else {
            disabledPlayers.remove(uuid);
        }
    }

    /**
     * Removes a player from the disabled list.
     *
     * @param uuid the player's UUID
     */
    public void cleanup(UUID uuid) {
        // Only the in-memory entry is removed; the stored value stays for the next load.
        disabledPlayers.remove(uuid);
    }
}
