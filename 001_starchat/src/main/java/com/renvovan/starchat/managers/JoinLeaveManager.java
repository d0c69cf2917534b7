/*
 * Builds the join, quit and first-join texts and runs the side effects of a player joining. Every
 * setting comes from the join-leave config except the feature switch, which lives in the settings
 * config. The message getters pick a template by priority and pass it through processPlaceholders,
 * and buildJoinLeaveComponent turns the result into a clickable line whose hover comes from the
 * player's chat format. handleJoin works out first-join status once and uses it to choose sounds,
 * MOTD and commands, then records the user in the database. LuckPerms is asked only when the
 * plugin reports it enabled, and a failed lookup falls back to the default templates.
 */
package com.renvovan.starchat.managers;

import com.renvovan.starchat.StarChat;
import com.renvovan.starchat.chat.FormatManager;
import com.renvovan.starchat.utils.ColorUtils;
import com.renvovan.starchat.utils.FoliaScheduler;

import java.util.List;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.user.User;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public class JoinLeaveManager {

    private final StarChat plugin;

    public JoinLeaveManager(StarChat plugin) {
        this.plugin = plugin;
    }

    /**
     * Defaults to true, so the feature stays on when the key is missing.
     */
    public boolean isEnabled() {
        return plugin.getConfigManager().getSettingsConfig().getBoolean("Features.join-leave.enabled", true);
    }

    /**
     * Templates are tried in this order: the first-join message (when firstJoin is true and
     * first-join.enabled is not false), then group-messages.<primary group>.join, then
     * join.message. Example: a returning player in group "vip" with group-messages.vip.join set
     * gets that line, while one in "default" with no entry gets join.message.
     */
    public String getJoinMessage(Player player, boolean firstJoin) {
        FileConfiguration config = plugin.getConfigManager().getJoinLeaveConfig();

        if (firstJoin && config.getBoolean("first-join.enabled", true)) {
            String msg = config.getString("first-join.message", "&#B0B0B0[&#F8E593★&#B0B0B0] &#F8E593Welcome &#F2E8DC%player_name% &#F8E593to the server for the first time!");
            return processPlaceholders(msg, player);
        }

        if (plugin.isLuckPermsEnabled()) {
            String group = getLuckPermsGroup(player);
            if (group != null) {
                ConfigurationSection groups = config.getConfigurationSection("group-messages");
                // contains checks the nested path, so a group section that defines only quit still
                // falls through to join.message here.
                if (groups != null && groups.contains(group + ".join")) {
                    String msg = groups.getString(group + ".join");
                    return processPlaceholders(msg, player);
                }
            }
        }

        String msg = config.getString("join.message", "&#B0B0B0[&#B8E6C8+&#B0B0B0] &#F2E8DC%player_name%");
        return processPlaceholders(msg, player);
    }

    /**
     * Uses the same group lookup as getJoinMessage but reads the .quit key, and has no first-leave
     * case.
     */
    public String getQuitMessage(Player player) {
        FileConfiguration config = plugin.getConfigManager().getJoinLeaveConfig();

        if (plugin.isLuckPermsEnabled()) {
            String group = getLuckPermsGroup(player);
            if (group != null) {
                ConfigurationSection groups = config.getConfigurationSection("group-messages");
                if (groups != null && groups.contains(group + ".quit")) {
                    return processPlaceholders(groups.getString(group + ".quit"), player);
                }
            }
        }

        String msg = config.getString("quit.message", "&#B0B0B0[&#EEA7B9-&#B0B0B0] &#F2E8DC%player_name%");
        return processPlaceholders(msg, player);
    }

    /**
     * Reuses the hover of the first component of the player's chat format, so join lines show the
     * same card as chat messages; later components are ignored.
     */
    public String getPlayerHoverText(Player player) {
        FormatManager.ChatFormat format = plugin.getFormatManager().getPlayerFormat(player);

        if (format != null && !format.getComponents().isEmpty()) {
            FormatManager.FormatComponent comp = format.getComponents().get(0);
            if (comp.getHoverMessage() != null && !comp.getHoverMessage().isEmpty()) {
                String hover = comp.getHoverMessage();
                // Internal placeholders are replaced before PlaceholderAPI ones, in the same order
                // processPlaceholders uses.
                hover = plugin.getPlaceholderManager().replaceInternalPlaceholders(hover, player);
                hover = plugin.getPlaceholderManager().replacePapiPlaceholders(hover, player);
                return hover;
            }
        }

        // Fallback used when the format is missing or empty, or when its first component has no
        // hover.
        return "&#FCEB5C&lPLAYER\n&8▮ &fName &7" + player.getName();
    }

    public BaseComponent[] buildJoinLeaveComponent(String message, Player player) {
        String coloredMessage = ColorUtils.colorize(message);
        // The legacy pieces are wrapped as children of one parent component, so the hover and
        // click set below cover the whole line.
        TextComponent component = new TextComponent(TextComponent.fromLegacyText(coloredMessage));

        String hoverText = getPlayerHoverText(player);
        component.setHoverEvent(new HoverEvent(
            HoverEvent.Action.SHOW_TEXT,
            new Content[]{new Text(ColorUtils.createHoverComponents(hoverText))}
        ));
        // The trailing space after the name lets the player who clicks type the message straight
        // away.
        component.setClickEvent(new ClickEvent(
            ClickEvent.Action.SUGGEST_COMMAND,
            "/msg " + player.getName() + " "
        ));

        return new BaseComponent[]{component};
    }

    /**
     * The caller handles the message text; this method handles sound, MOTD, action bar, first-join
     * commands and the database record.
     */
    public void handleJoin(Player player) {
        FileConfiguration config = plugin.getConfigManager().getJoinLeaveConfig();
        // A join counts as first only if both Bukkit and the database have never seen the player
        boolean isFirstBukkit = !player.hasPlayedBefore();
        boolean isFirstDB = plugin.getDatabaseManager().isFirstJoin(player.getUniqueId());
        boolean isFirst = isFirstBukkit && isFirstDB;

        // A new player whose first-join sound is off still falls into the else branch and gets the
        // normal join sound if that is enabled. Sounds play for every online player, including the
        // one joining.
        if (isFirst && config.getBoolean("first-join.sound.enabled", false)) {
            String soundName = config.getString("first-join.sound.name", "entity.player.levelup");
            for (Player p : Bukkit.getOnlinePlayers()) {
                FoliaScheduler.playSoundForPlayer(plugin, p, soundName, 1.0f, 1.0f);
            }
        } else if (config.getBoolean("join.sound.enabled", false)) {
            String soundName = config.getString("join.sound.name", "entity.player.levelup");
            for (Player p : Bukkit.getOnlinePlayers()) {
                FoliaScheduler.playSoundForPlayer(plugin, p, soundName, 1.0f, 1.0f);
            }
        }

        // As with the sound, a new player whose first-join MOTD is off gets the normal MOTD, which
        // defaults to on.
        if (isFirst && config.getBoolean("first-join.motd.enabled", false)) {
            List<String> motd = config.getStringList("first-join.motd.lines");
            int delay = config.getInt("first-join.motd.delay-ticks", 20);
            // The lines are sent after delay ticks (default 20, one second at the normal tick
            // rate) and skipped if the player has left; placeholders are resolved when the task
            // runs.
            FoliaScheduler.runSyncLater(plugin, () -> {
                if (player.isOnline()) {
                    for (String line : motd) {
                        player.sendMessage(ColorUtils.colorize(processPlaceholders(line, player)));
                    }
                }
            }, delay);
        } else if (config.getBoolean("motd.enabled", true)) {
            List<String> motd = config.getStringList("motd.lines");
            int delay = config.getInt("motd.delay-ticks", 20);
            FoliaScheduler.runSyncLater(plugin, () -> {
                if (player.isOnline()) {
                    for (String line : motd) {
                        player.sendMessage(ColorUtils.colorize(processPlaceholders(line, player)));
                    }
                }
            }, delay);
        }

        if (config.getBoolean("join.actionbar.enabled", false)) {
            String actionbar = config.getString("join.actionbar.message", "&#F8E593Welcome, %player_name%!");
            // Placeholders are resolved now, at join time; only the sending waits 20 ticks.
            String finalMsg = ColorUtils.colorize(processPlaceholders(actionbar, player));
            FoliaScheduler.runSyncLater(plugin, () -> {
                if (player.isOnline()) player.sendActionBar(finalMsg);
            }, 20L);
        }

        // First-join commands share the first-join.enabled switch with the first-join message.
        // They run as the console, with both %player_name% and %player% replaced by the name.
        if (isFirst && config.getBoolean("first-join.enabled", true)) {
            List<String> cmds = config.getStringList("first-join.commands");
            // Unlike the MOTD task, this one does not check whether the player is still online.
            FoliaScheduler.runSyncLater(plugin, () -> {
                for (String cmd : cmds) {
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(),
                        cmd.replace("%player_name%", player.getName())
                           .replace("%player%", player.getName()));
                }
            }, 20L);
        }

        // Runs after the isFirstJoin lookup at the top, so that lookup is made before this join is
        // recorded.
        plugin.getDatabaseManager().registerUser(player.getUniqueId(), player.getName());
    }

    /**
     * The two name tokens are replaced before PlaceholderAPI runs, so they are never handed to it.
     */
    private String processPlaceholders(String msg, Player player) {
        msg = msg.replace("%player_name%", player.getName());
        msg = msg.replace("%player_displayname%", player.getDisplayName());
        msg = plugin.getPlaceholderManager().replacePapiPlaceholders(msg, player);
        return msg;
    }

    /**
     * Returns null when LuckPerms has no loaded user for the player or when any call throws, for
     * example because the API is not loaded. Callers then use the default template.
     */
    private String getLuckPermsGroup(Player player) {
        try {
            LuckPerms lp = LuckPermsProvider.get();
            User user = lp.getUserManager().getUser(player.getUniqueId());
            if (user == null) return null;
            return user.getPrimaryGroup();
        } catch (Exception e) {
            return null;
        }
    }
}
