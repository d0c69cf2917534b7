/*
 * Handles the /starchat command and its tab completion. onCommand switches on the lower-cased
 * first argument and returns early from gated branches when hasPermission is false. It then reads
 * plugin state or passes the work to the plugin's config, filter, telemetry, API, death-message
 * and render managers. Every path returns true, so the server never shows the command's usage
 * line, and unknown sub-commands get a hint instead. Tab completion offers sub-command names first
 * and online player names for previewitem, and otherwise uses the BaseCommand completion.
 */
package com.renvovan.starchat.commands;

import com.renvovan.starchat.StarChat;
import com.renvovan.starchat.api.impl.StarChatApiImpl;
import com.renvovan.starchat.telemetry.TelemetryClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Main command: {@code /starchat reload | help | version | similar <a> <b> | telemetry | addons}
 * plus the item/inventory preview sub-commands.
 *
 * <p>Reloading requires {@code starchat.command.reload}; the other admin
 * sub-commands require {@code starchat.admin}.
 */
public class StarChatCommand extends BaseCommand {

    public StarChatCommand(StarChat plugin) {
        // Passes the plugin to BaseCommand, which supplies the plugin field used throughout this
        // class.
        super(plugin);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no arguments, only the version banner and a pointer to help are shown, and no
        // permission is needed.
        if (args.length == 0) {
            sendMessage(sender, "&#F8E593&lStarChat &r&#F2E8DCv" + plugin.getDescription().getVersion()
                    + " &#B0B0B0by &#F8E593ExampleAuthor");
            sendMessage(sender, "&#B0B0B0Use &#F2E8DC/starchat help &#B0B0B0for commands.");
            return true;
        }

        // Matching ignores case because the argument is lower-cased. Arrow-form cases do not fall
        // through, so each branch ends at the shared return true after the switch.
        switch (args[0].toLowerCase()) {
            // Both aliases reload the plugin, and the reload message is fetched only after
            // plugin.reload() returns.
            case "reload", "reloadfiles" -> {
                if (!hasPermission(sender, "starchat.command.reload")) return true;
                plugin.reload();
                sendMessage(sender, plugin.getConfigManager()
                        .getMessage("commands.admin.reload"));
            }
            case "help" -> {
                if (!hasPermission(sender, "starchat.admin")) return true;
                sendMessage(sender, plugin.getConfigManager()
                        .getMessage("commands.admin.help"));
            }
            // version has no permission check; it reports the plugin version, the server version
            // and the three detection flags the plugin exposes.
            case "version" -> {
                sendMessage(sender, "&#F8E593&lStarChat &r&#F2E8DCv" + plugin.getDescription().getVersion());
                sendMessage(sender, "&#B0B0B0Server: &#F2E8DC" + Bukkit.getVersion());
                sendMessage(sender, "&#B0B0B0Folia: &#F2E8DC" + plugin.isFoliaDetected());
                sendMessage(sender, "&#B0B0B0PAPI: &#F2E8DC" + plugin.isPlaceholderApiEnabled());
                sendMessage(sender, "&#B0B0B0LuckPerms: &#F2E8DC" + plugin.isLuckPermsEnabled());
            }
            case "similar" -> {
                if (!hasPermission(sender, "starchat.admin")) return true;
                // Two words must follow the sub-command; any further arguments are ignored.
                if (args.length < 3) {
                    sendMessage(sender, "&#EEA7B9Usage: /starchat similar <word1> <word2>");
                    return true;
                }
                // The similarity is treated as a fraction. For example, 0.8234 times 100 is
                // formatted by %.2f%% as "82.34%". The %t% placeholder always gets the fixed text
                // 75%.
                double sim = plugin.getFilterManager().calculateSimilarity(args[1], args[2]);
                String simMsg = plugin.getConfigManager().getMessage("commands.admin.similarity")
                        .replace("%value%", String.format("%.2f%%", sim * 100))
                        .replace("%t%", "75%");
                sendMessage(sender, simMsg);
            }
            case "telemetry" -> {
                if (!hasPermission(sender, "starchat.admin")) return true;
                TelemetryClient tc = plugin.getTelemetryClient();
                // A null client means telemetry is off, so only the disabled notice is shown.
                if (tc == null) {
                    sendMessage(sender, "&#B0B0B0Anonymous usage statistics: &#EEA7B9disabled &#B0B0B0(telemetry.enabled: false)");
                    return true;
                }
                // Only a second argument of "send" (any case) forces a report; a missing or
                // different second argument shows the status lines instead.
                if (args.length >= 2 && args[1].equalsIgnoreCase("send")) {
                    tc.sendNow();
                    sendMessage(sender, "&#B0B0B0Report queued on the telemetry thread.");
                } else {
                    long last = tc.getLastSuccessEpochMs();
                    sendMessage(sender, "&#B0B0B0Anonymous usage statistics: &#B8E6C8enabled");
                    sendMessage(sender, "&#B0B0B0Install id: &#F2E8DC" + tc.getInstallId() + " &#B0B0B0(random; delete plugins/StarChat/.install-id to reset)");
                    // A last-success time of 0 is printed as never. Otherwise whole minutes are
                    // shown by integer division, e.g. 150000 ms elapsed gives 150000 / 60000 = 2
                    // min.
                    sendMessage(sender, "&#B0B0B0Last successful report: &#F2E8DC" + (last == 0 ? "never" : ((System.currentTimeMillis() - last) / 60000) + " min ago") + " &#B0B0B0| consecutive failures: &#F2E8DC" + tc.getConsecutiveFailures());
                    sendMessage(sender, "&#B0B0B0What is sent: &#F2E8DChttps://docs.example/legal/privacy#telemetry");
                }
            }
            case "addons" -> {
                if (!hasPermission(sender, "starchat.admin")) return true;
                StarChatApiImpl api = plugin.getApi();
                // A null API is shown as no addons and zero addon filters instead of failing.
                Map<String, String> addons = api == null ? Map.of() : api.addons();
                sendMessage(sender, "&#B0B0B0Addons: &#F2E8DC" + (addons.isEmpty() ? "none" : addons.toString())
                        + " &#B0B0B0| addon filters: &#F2E8DC" + (api == null ? 0 : api.filters().size()));
            }
            case "previewitem" -> {
                // Like the other preview sub-commands, this only acts for a player sender with at
                // least one argument, and does nothing otherwise. The target must be online under
                // that exact name, or nothing opens.
                if (sender instanceof Player p && args.length >= 2) {
                    Player target = Bukkit.getPlayerExact(args[1]);
                    if (target != null) plugin.getDeathMessageManager().openWeaponPreview(p, target);
                }
            }
            case "showitem" -> {
                if (sender instanceof Player p && args.length >= 2) {
                    // The argument is passed unchanged as the cache key to the render manager.
                    String cacheKey = args[1];
                    plugin.getRenderManager().openItemGUIFromCache(p, cacheKey);
                }
            }
            case "showinv" -> {
                if (sender instanceof Player p && args.length >= 2) {
                    String cacheKey = args[1];
                    plugin.getRenderManager().openInventoryGUIFromCache(p, cacheKey);
                }
            }
            case "showec" -> {
                if (sender instanceof Player p && args.length >= 2) {
                    String cacheKey = args[1];
                    plugin.getRenderManager().openEnderchestGUIFromCache(p, cacheKey);
                }
            }
            default -> sendMessage(sender, "&#EEA7B9Unknown sub-command. Use &#F2E8DC/starchat help");
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            // Admin entries are appended after the four base names and before the show commands,
            // and filterStartsWith then narrows the list by what was typed.
            List<String> subs = new ArrayList<>(Arrays.asList("reload", "help", "version", "similar"));
            if (sender.hasPermission("starchat.admin")) {
                subs.add("previewitem");
                subs.add("telemetry");
                subs.add("addons");
            }
            subs.add("showitem");
            subs.add("showinv");
            subs.add("showec");
            return filterStartsWith(subs, args[0]);
        }
        if (args.length == 2) {
            // The two words of similar are free-form, so no suggestions are offered.
            if (args[0].equalsIgnoreCase("similar")) {
                return Collections.emptyList();
            }
            if (args[0].equalsIgnoreCase("previewitem")) {
                List<String> players = new ArrayList<>();
                for (Player p : sender.getServer().getOnlinePlayers()) players.add(p.getName());
                return filterStartsWith(players, args[1]);
            }
        }
        // Every other argument position uses BaseCommand's completion.
        return super.onTabComplete(sender, command, alias, args);
    }
}
