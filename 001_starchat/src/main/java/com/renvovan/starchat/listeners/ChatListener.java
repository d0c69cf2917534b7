/*
 * Handles public chat at the priority Features.listenerPriority names. In order: staff-chat
 * toggle, chat mute, minigame answers, length cap, the chat filter, the add-on filters of the API.
 * The server's own delivery is then cancelled and the line is built from the player's format
 * (placeholders, hover and click per component), chat colour, mentions and item/inventory/ender
 * chest show tokens, and sent to every online player who has not toggled chat off or ignored the
 * sender. The line is logged, handed to the API's broadcast listeners and counted for telemetry.
 * Also holds the global mute flag and the per-player chat toggle.
 */
package com.renvovan.starchat.listeners;

import com.renvovan.starchat.StarChat;
import com.renvovan.starchat.api.ChatRoute;
import com.renvovan.starchat.api.FilterDecision;
import com.renvovan.starchat.api.LocalChatMessage;
import com.renvovan.starchat.api.impl.StarChatApiImpl;
import com.renvovan.starchat.chat.FormatManager;
import com.renvovan.starchat.filter.FilterManager;
import com.renvovan.starchat.telemetry.TelemetryCounters;
import com.renvovan.starchat.utils.ColorUtils;
import com.renvovan.starchat.utils.ItemNames;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Text;
import net.md_5.bungee.chat.ComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.ItemStack;

public class ChatListener implements Listener {

    /** Show tokens: settings key, snapshot type, /starchat sub-command, default token, default label. */
    private static final String[][] SHOWS = {
            {"item-show", "item", "showitem", "[item]", "&#F8E593[%item%]"},
            {"inventory-show", "inventory", "showinv", "[inv]", "&#F8E593[%player_name%'s Inventory]"},
            {"enderchest-show", "enderchest", "showec", "[ec]", "&#F8E593[%player_name%'s Ender Chest]"}
    };

    private final StarChat plugin;
    private volatile boolean chatMuted = false;
    private final Set<UUID> chatToggled = ConcurrentHashMap.newKeySet();

    public ChatListener(StarChat plugin) {
        this.plugin = plugin;
    }

    public boolean isChatMuted() { return chatMuted; }
    public void setChatMuted(boolean muted) { this.chatMuted = muted; }
    public boolean isChatToggled(UUID uuid) { return chatToggled.contains(uuid); }

    public void toggleChat(UUID uuid) {
        if (!chatToggled.remove(uuid)) chatToggled.add(uuid);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onChatLowest(AsyncPlayerChatEvent event) { handle(event, EventPriority.LOWEST); }

    @EventHandler(priority = EventPriority.LOW)
    public void onChatLow(AsyncPlayerChatEvent event) { handle(event, EventPriority.LOW); }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onChatNormal(AsyncPlayerChatEvent event) { handle(event, EventPriority.NORMAL); }

    @EventHandler(priority = EventPriority.HIGH)
    public void onChatHigh(AsyncPlayerChatEvent event) { handle(event, EventPriority.HIGH); }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onChatHighest(AsyncPlayerChatEvent event) { handle(event, EventPriority.HIGHEST); }

    private void handle(AsyncPlayerChatEvent event, EventPriority at) {
        if (event.isCancelled()) return;
        EventPriority wanted;
        try {
            wanted = EventPriority.valueOf(plugin.getConfigManager().getSettingsConfig()
                    .getString("Features.listenerPriority", "NORMAL").toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            wanted = EventPriority.NORMAL;
        }
        if (wanted == at) process(event);
    }

    private void process(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        String raw = event.getMessage();
        TelemetryCounters counters = plugin.getTelemetryCounters();

        if (plugin.getStaffChatManager().isInStaffChat(player.getUniqueId())) {
            event.setCancelled(true);
            plugin.getStaffChatManager().sendMessage(player, raw);
            counters.inc(TelemetryCounters.Counter.STAFF_MESSAGES);
            return;
        }

        if (chatMuted && !player.hasPermission("starchat.bypass.mutechat")) {
            event.setCancelled(true);
            player.sendMessage(ColorUtils.colorize(plugin.getConfigManager().getMessage("chat-mute.muted")));
            return;
        }

        plugin.getMinigameManager().checkAnswer(player, raw);

        String message = raw;
        int maxLen = plugin.getConfigManager().getChatFilterConfig().getInt("anti-flood.max-length-message", 150);
        if (message.length() > maxLen) message = message.substring(0, maxLen);

        FilterManager.FilterResult fr = plugin.getFilterManager().checkMessage(player, message);
        if (!fr.isAllowed()) {
            event.setCancelled(true);
            player.sendMessage(ColorUtils.colorize(plugin.getConfigManager().getMessage("chat-filter.blocked")));
            counters.inc(TelemetryCounters.Counter.FILTER_BLOCKS);
            return;
        }
        message = fr.getMessage();

        StarChatApiImpl api = plugin.getApi();
        if (api != null && !api.filters().isEmpty() && !player.hasPermission("starchat.filter.bypass")) {
            FilterDecision decision = api.filters().run(player, message, ChatRoute.PUBLIC);
            if (decision.isBlocked()) {
                event.setCancelled(true);
                if (decision.notifyText() != null && !decision.notifyText().isEmpty()) {
                    player.sendMessage(ColorUtils.colorize(decision.notifyText()));
                }
                counters.inc(TelemetryCounters.Counter.ADDON_FILTER_BLOCKS);
                return;
            }
            message = decision.message();
        }

        // From here StarChat delivers the line itself.
        event.setCancelled(true);
        message = plugin.getMentionManager().processMentions(message, player);
        BaseComponent[] line = buildLine(player, message);

        for (Player p : Bukkit.getOnlinePlayers()) {
            if (isChatToggled(p.getUniqueId())) continue;
            if (plugin.getPrivateMessageManager().isIgnoring(p.getUniqueId(), player.getUniqueId())) continue;
            p.spigot().sendMessage(line);
        }
        Bukkit.getConsoleSender().sendMessage(BaseComponent.toLegacyText(line));

        plugin.getChatLogManager().logMessage(player, raw);
        counters.inc(TelemetryCounters.Counter.PUBLIC_MESSAGES);
        if (api != null && api.hasBroadcastListeners()) {
            api.fireLocalChat(new LocalChatMessage(player.getUniqueId(), player.getName(), "global",
                    ComponentSerializer.toString(line), BaseComponent.toPlainText(line), raw,
                    System.currentTimeMillis()));
        }
    }

    /** One parent component per format component, the message inserted at its {message}. */
    private BaseComponent[] buildLine(Player player, String message) {
        FormatManager.ChatFormat format = plugin.getFormatManager().getPlayerFormat(player);
        List<BaseComponent> line = new ArrayList<>();
        for (FormatManager.FormatComponent comp : format.getComponents()) {
            String text = placeholders(comp.getMessage(), player);
            TextComponent part = new TextComponent();
            int at = text.indexOf("{message}");
            if (at < 0) {
                addLegacy(part, text);
            } else {
                addLegacy(part, text.substring(0, at));
                for (BaseComponent c : messageComponents(player, chatColor(player), message)) part.addExtra(c);
                addLegacy(part, text.substring(at + "{message}".length()));
            }
            if (!comp.getHoverMessage().isEmpty()) {
                part.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                        new Text(ColorUtils.createHoverComponents(placeholders(comp.getHoverMessage(), player)))));
            }
            plugin.getAnnouncerManager().applyClickAction(part, placeholders(comp.getAction(), player), player);
            line.add(part);
        }
        return line.toArray(new BaseComponent[0]);
    }

    private String placeholders(String text, Player player) {
        text = plugin.getPlaceholderManager().replaceInternalPlaceholders(text, player);
        text = plugin.getPlaceholderManager().replacePapiPlaceholders(text, player);
        return plugin.getPlaceholderManager().processPlaceholders(text, player);
    }

    private static void addLegacy(TextComponent parent, String text) {
        if (text.isEmpty()) return;
        for (BaseComponent c : TextComponent.fromLegacyText(ColorUtils.colorize(text))) parent.addExtra(c);
    }

    /** The player's chosen colour and bold/italic/underline codes. */
    private String chatColor(Player player) {
        String[] data = plugin.getChatColorManager().getPlayerColorData(player.getUniqueId());
        return ColorUtils.colorize(data[0] + ("true".equals(data[1]) ? "&l" : "")
                + ("true".equals(data[2]) ? "&o" : "") + ("true".equals(data[3]) ? "&n" : ""));
    }

    /** The message text, with each enabled show token turned into a clickable preview. */
    private List<BaseComponent> messageComponents(Player player, String style, String message) {
        FileConfiguration settings = plugin.getConfigManager().getSettingsConfig();
        List<BaseComponent> out = new ArrayList<>();
        String rest = message;
        while (true) {
            int best = -1;
            String[] show = null;
            String token = null;
            for (String[] s : SHOWS) {
                if (!settings.getBoolean("Features." + s[0] + ".enabled", true)) continue;
                String t = settings.getString("Features." + s[0] + ".placeholder", s[3]);
                int i = rest.indexOf(t);
                if (i >= 0 && (best < 0 || i < best)) {
                    best = i;
                    show = s;
                    token = t;
                }
            }
            if (show == null) break;
            Collections.addAll(out, styled(style, rest.substring(0, best)));
            out.add(showComponent(player, show));
            rest = rest.substring(best + token.length());
        }
        Collections.addAll(out, styled(style, rest));
        return out;
    }

    /** Text in the player's style, which each reset (such as the one after a mention) returns to. */
    private static BaseComponent[] styled(String style, String text) {
        return TextComponent.fromLegacyText(ColorUtils.colorize(style + text).replace("§r", "§r" + style));
    }

    private BaseComponent showComponent(Player player, String[] show) {
        FileConfiguration settings = plugin.getConfigManager().getSettingsConfig();
        String key = plugin.getRenderManager().cacheSnapshot(player, show[1]);
        ItemStack hand = player.getInventory().getItemInMainHand();
        String itemName = hand.hasItemMeta() && hand.getItemMeta().hasDisplayName()
                ? ItemNames.displayName(hand.getItemMeta())
                : hand.getType() == Material.AIR ? "Air" : hand.getType().name().toLowerCase(Locale.ROOT).replace('_', ' ');
        String label = settings.getString("Features." + show[0] + ".format", show[4])
                .replace("%item%", itemName).replace("%player_name%", player.getName());
        TextComponent c = new TextComponent(TextComponent.fromLegacyText(ColorUtils.colorize(label)));
        c.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Text(ColorUtils.createHoverComponents(
                settings.getString("Features." + show[0] + ".hover", "&#B0B0B0Click to view")))));
        c.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/starchat " + show[2] + " " + key));
        return c;
    }
}
