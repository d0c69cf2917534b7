/*
 * Delivers private messages between two players and keeps the state around them: each player's
 * last conversation partner, closed inboxes, social spies and an ignore cache, all held in
 * concurrent collections. sendMessage checks whether the target has closed messages or ignores the
 * sender, runs the filter API, then formats and sends the text. It then plays a sound, records
 * both players as each other's last partner and copies the line to spies. The toggles write their
 * new value to the database, the FromDb setters load values without writing back, and cleanup
 * drops a player's in-memory entries.
 */
package com.renvovan.starchat.managers;

import com.renvovan.starchat.StarChat;
import com.renvovan.starchat.api.ChatRoute;
import com.renvovan.starchat.api.FilterDecision;
import com.renvovan.starchat.api.impl.StarChatApiImpl;
import com.renvovan.starchat.chat.FormatManager;
import com.renvovan.starchat.telemetry.TelemetryCounters;
import com.renvovan.starchat.utils.ColorUtils;
import com.renvovan.starchat.utils.FoliaScheduler;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class PrivateMessageManager {

    private final StarChat plugin;
    /**
     * Maps each player to whoever they last exchanged a message with, in either direction.
     */
    private final Map<UUID, UUID> lastMessaged = new ConcurrentHashMap<>();
    private final Set<UUID> closedMessages = ConcurrentHashMap.newKeySet();
    private final Set<UUID> spying = ConcurrentHashMap.newKeySet();
    /**
     * Ignore lists per owner. An owner with an entry is answered from here; an owner without one
     * falls back to the database.
     */
    private final Map<UUID, Set<UUID>> ignoreCache = new ConcurrentHashMap<>();

    public PrivateMessageManager(StarChat plugin) {
        this.plugin = plugin;
    }

    public void sendMessage(Player sender, Player target, String message) {
        UUID senderUuid = sender.getUniqueId();
        UUID targetUuid = target.getUniqueId();

        // A closed inbox and an ignore both give the sender the same reply, so the sender cannot
        // tell which one applied.
        if (closedMessages.contains(targetUuid)) {
            sender.sendMessage(ColorUtils.colorize(
                plugin.getConfigManager().getMessage("private-messages.target-closed-messages")
                    .replace("%player_name%", target.getName())));
            return;
        }

        // Checks whether the target ignores the sender, not the other way round.
        if (isIgnoring(targetUuid, senderUuid)) {
            sender.sendMessage(ColorUtils.colorize(
                plugin.getConfigManager().getMessage("private-messages.target-closed-messages")
                    .replace("%player_name%", target.getName())));
            return;
        }

        // Counted only after the closed and ignore checks pass but before filtering, so messages
        // the filter blocks are still counted.
        plugin.getTelemetryCounters().inc(TelemetryCounters.Counter.PRIVATE_MESSAGES);

        StarChatApiImpl api = plugin.getApi();
        // Filtering is skipped when the API is absent, when no filters are registered or when the
        // sender has the bypass permission.
        if (api != null && !api.filters().isEmpty() && !sender.hasPermission("starchat.filter.bypass")) {
            FilterDecision decision = api.filters().run(
                sender, message, ChatRoute.PRIVATE);
            if (decision.isBlocked()) {
                if (decision.notifyText() != null && !decision.notifyText().isEmpty()) {
                    sender.sendMessage(ColorUtils.colorize(decision.notifyText()));
                }
                return;
            }
            // The filter may rewrite the text, and the rewritten version is what every recipient
            // below sees, spies included.
            message = decision.message();
        }

        FormatManager.ChatFormat format = plugin.getFormatManager().getPrivateMsgFormat();
        if (format != null) {
            for (FormatManager.FormatComponent comp : format.getComponents()) {
                String compMessage = comp.getMessage()
                    .replace("%receiver%", target.getName());
                // Placeholders are resolved against the sender for both copies, so %receiver% is
                // the only value taken from the target.
                compMessage = plugin.getPlaceholderManager().replaceInternalPlaceholders(compMessage, sender);
                compMessage = plugin.getPlaceholderManager().replacePapiPlaceholders(compMessage, sender);
                // The message body is inserted after placeholder expansion, so tokens a player
                // types are not expanded.
                compMessage = compMessage.replace("{message}", message);
                sender.sendMessage(ColorUtils.colorize(compMessage));

                String targetMsg = comp.getMessage()
                    .replace("%receiver%", target.getName());
                targetMsg = plugin.getPlaceholderManager().replaceInternalPlaceholders(targetMsg, sender);
                targetMsg = plugin.getPlaceholderManager().replacePapiPlaceholders(targetMsg, sender);
                targetMsg = targetMsg.replace("{message}", message);
                target.sendMessage(ColorUtils.colorize(targetMsg));
            }
        } else {
            // Used only when no private-message format is configured.
            String senderFormat = "&8[&6MSG&8] &8[&a" + sender.getName() + " &8-> &e" + target.getName() + "&8] &f" + message;
            String targetFormat = "&8[&6MSG&8] &8[&a" + sender.getName() + " &8-> &e" + target.getName() + "&8] &f" + message;
            sender.sendMessage(ColorUtils.colorize(senderFormat));
            target.sendMessage(ColorUtils.colorize(targetFormat));
        }

        if (plugin.getConfigManager().getSettingsConfig().getBoolean("Features.msg.sound.enabled", true)) {
            String soundName = plugin.getConfigManager().getSettingsConfig().getString("Features.msg.sound.name", "block.note_block.pling");
            // Only the target hears the sound.
            FoliaScheduler.playSoundForPlayer(plugin, target, soundName, 1.0f, 1.0f);
        }

        // Stored both ways so either player can reply to the other; each new message replaces the
        // previous partner.
        lastMessaged.put(senderUuid, targetUuid);
        lastMessaged.put(targetUuid, senderUuid);

        String spyFormat = plugin.getConfigManager().getSettingsConfig()
            .getString("Features.spy.format", "&3[SPY] &8(&7%s% ➺ &a%p%&8)&r &f{message}");
        // %s% becomes the sender's name and %p% the target's name.
        spyFormat = spyFormat.replace("%s%", sender.getName()).replace("%p%", target.getName()).replace("{message}", message);
        String spyMsg = ColorUtils.colorize(spyFormat);
        for (UUID spyUuid : spying) {
            Player spy = Bukkit.getPlayer(spyUuid);
            // Spies who are offline or part of this conversation are skipped but stay in the set.
            if (spy != null && spy.isOnline() && !spy.equals(sender) && !spy.equals(target)) {
                spy.sendMessage(spyMsg);
            }
        }
    }

    public UUID getLastMessaged(UUID uuid) {
        return lastMessaged.get(uuid);
    }

    public void toggleMessages(UUID uuid) {
        boolean newClosed;
        if (closedMessages.contains(uuid)) {
            closedMessages.remove(uuid);
            newClosed = false;
        } else {
            closedMessages.add(uuid);
            newClosed = true;
        }
        // Persists the new state as the string "true" or "false" under the key pm:closed.
        plugin.getDatabaseManager().setPlayerData(uuid, "pm:closed", String.valueOf(newClosed));
    }

    public boolean hasMessagesClosed(UUID uuid) {
        return closedMessages.contains(uuid);
    }

    public void toggleSpy(UUID uuid) {
        boolean newSpy;
        if (spying.contains(uuid)) {
            spying.remove(uuid);
            newSpy = false;
        } else {
            spying.add(uuid);
            newSpy = true;
        }
        plugin.getDatabaseManager().setPlayerData(uuid, "pm:spy", String.valueOf(newSpy));
    }

    public boolean isSpying(UUID uuid) {
        return spying.contains(uuid);
    }

    /**
     * Loads the stored state into memory without writing back to the database.
     */
    public void setClosedFromDb(UUID uuid, boolean closed) {
        if (closed) closedMessages.add(uuid);
        else closedMessages.remove(uuid);
    }

    public void setSpyingFromDb(UUID uuid, boolean spy) {
        if (spy) spying.add(uuid);
        else spying.remove(uuid);
    }

    /**
     * Drops only in-memory state; the closed and spy flags stay in the database. Other players
     * whose last partner was this one keep their entries.
     */
    public void cleanup(UUID uuid) {
        ignoreCache.remove(uuid);
        lastMessaged.remove(uuid);
        closedMessages.remove(uuid);
        spying.remove(uuid);
    }

    public void setIgnoredFromDb(UUID owner, Set<UUID> ignored) {
        Set<UUID> set = ConcurrentHashMap.newKeySet();
        set.addAll(ignored);
        ignoreCache.put(owner, set);
    }

    /**
     * An owner with a cache entry is answered from the cache alone, with no database lookup.
     */
    public boolean isIgnoring(UUID owner, UUID other) {
        Set<UUID> cached = ignoreCache.get(owner);
        if (cached != null) return cached.contains(other);
        return plugin.getDatabaseManager().isIgnoring(owner, other);
    }

    /**
     * Never asks the database, so it returns false for an owner with no cache entry.
     */
    public boolean isIgnoringCached(UUID owner, UUID other) {
        Set<UUID> cached = ignoreCache.get(owner);
        return cached != null && cached.contains(other);
    }

    /**
     * Reads the current state through isIgnoring, then updates the cache and the database
     * together. Returns the new state, where true means now ignored.
     */
    public boolean toggleIgnore(UUID owner, UUID other) {
        // Loads the owner's stored ignores into the cache if the owner had none, so this and later
        // checks for this owner are answered from the cache.
        if (!ignoreCache.containsKey(owner)) setIgnoredFromDb(owner, plugin.getDatabaseManager().getIgnoredPlayers(owner));
        boolean nowIgnored = !isIgnoring(owner, other);
        Set<UUID> cached = ignoreCache.get(owner);
        if (nowIgnored) {
            cached.add(other);
            plugin.getDatabaseManager().addIgnore(owner, other);
        } else {
            cached.remove(other);
            plugin.getDatabaseManager().removeIgnore(owner, other);
        }
        return nowIgnored;
    }
}
