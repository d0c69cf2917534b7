/*
 * Chat moderation addon that hooks a filter into the chat API and decides for each message whether
 * to allow, rewrite or block it. On enable it loads config into an engine, a flood tracker and a
 * violation tracker, restores saved mutes, starts licence checks, and registers the filter, the
 * listener and the /automod command. Each filtered message passes the licence gate, the route
 * switches and the mute map before the engine evaluates it. Violations are logged, announced to
 * staff and scored, and the escalation actions returned for them can warn, mute or run console
 * commands. Reload swaps in fresh engine objects, and mutes persist to mutes.yml across restarts.
 */
package com.renvovan.starchat.automod;

import com.renvovan.starchat.api.ChatRoute;
import com.renvovan.starchat.api.FilterDecision;
import com.renvovan.starchat.api.StarChatApi;
import com.renvovan.starchat.automod.libs.licensing.LicenseClient;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class AutoModPlugin extends JavaPlugin implements Listener, TabCompleter {

    /**
     * Captures the six hex digits of an &#RRGGBB code so color() can expand it into the §x form.
     */
    private static final Pattern HEX = Pattern.compile("&#([0-9a-fA-F]{6})");

    // Engine state. Volatile because /automod reload replaces it while the filter
    // may be running on other threads.
    private volatile AutoModEngine engine;
    private volatile ViolationTracker violations;
    private volatile FloodTracker flood;
    private volatile ModerationLog modLog;
    private LicenseClient license;
    private StarChatApi api;

    /**
     * Mute deadlines in epoch milliseconds, keyed by player UUID. The map is concurrent because
     * the filter reads entries and removes expired ones while commands add them. An expired entry
     * stays until the player next chats, or until the map is saved or loaded.
     */
    private final Map<UUID, Long> mutedUntil = new ConcurrentHashMap<>();
    /**
     * Route switches read from routes.public and routes.private on every reload; false lets that
     * route's messages through untouched.
     */
    private volatile boolean checkPublic = true;
    private volatile boolean checkPrivate = true;

    // ------------------------------------------------------------- lifecycle

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when none exists, so loadEngine always has a file to
        // read.
        saveDefaultConfig();

        // Without the chat API service there is nothing to hook into, so the plugin disables
        // itself before reading config or registering anything.
        api = Bukkit.getServicesManager().load(StarChatApi.class);
        if (api == null) {
            getLogger().severe("StarChat 2.0+ is required (addon API not found). AutoMod disabled.");
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }

        // The engine, the trackers and the mutes must exist before the filter is registered,
        // because filter dereferences engine on its first call.
        loadEngine();
        loadMutes();
        startLicense();

        api.registerChatFilter(this, this::filter, 100);
        api.reportAddon("automod", getDescription().getVersion());

        Bukkit.getPluginManager().registerEvents(this, this);
        PluginCommand cmd = getCommand("automod");
        if (cmd != null) {
            cmd.setExecutor(this);
            cmd.setTabCompleter(this);
        }
    }

    @Override
    public void onDisable() {
        // A null license or modLog means startup returned early or logging is off. A null api means
        // the mutes were never loaded, so mutes.yml is left as it is.
        if (license != null) license.stop();
        if (modLog != null) modLog.close();
        if (api != null) saveMutes();
    }

    // --------------------------------------------------------------- license

    private void startLicense() {
        // Reads the public key and API base from license.properties bundled in the jar; a missing
        // or unreadable resource leaves props empty.
        Properties props = new Properties();
        try (InputStream in = getResource("license.properties")) {
            if (in != null) props.load(in);
        } catch (Exception ignored) {
        }
        String pub = props.getProperty("publicKey", "");
        // The license-server config value wins, then licenseApi from the properties, then the
        // built-in default.
        String apiBase = getConfig().getString("license-server",
                props.getProperty("licenseApi", "https://hub.vendor.example"));
        // With no key the client is never created, so license stays null, licensed() returns false
        // and the filter allows every message.
        if (pub.isBlank()) {
            getLogger().severe("This build has no licence public key embedded; AutoMod stays inactive.");
            return;
        }
        // The client is given onLicenseChange as its callback for state changes.
        license = new LicenseClient(getLogger(), getDataFolder().toPath(), "automod",
                getConfig().getString("license-key", ""), getDescription().getVersion(),
                pub, apiBase, this::onLicenseChange);
        license.start();
    }

    /**
     * Only logs the new state, because filter asks licensed() on each message and needs nothing
     * stored here. States not listed fall into the empty default.
     */
    private void onLicenseChange(LicenseClient.Status s) {
        switch (s.state()) {
            case VALID -> getLogger().info("Licence active - AutoMod is protecting chat.");
            case NO_KEY -> getLogger().warning("No licence key set (" + s.detail()
                    + "). AutoMod is inactive; chat works normally. Get a key at "
                    + "https://www.vendor.example/addons/automod");
            case UNVERIFIED -> getLogger().warning("Could not verify the licence ("
                    + s.detail() + "). AutoMod is inactive until it can; chat works normally.");
            case DENIED -> getLogger().warning("Licence not accepted: " + s.detail()
                    + ". AutoMod is inactive. Renew or recover it at "
                    + "https://www.vendor.example/account");
            case INSTANCE_LIMIT -> getLogger().warning("Licence already used on the maximum number of servers ("
                    + s.detail() + ").");
            default -> {
            }
        }
    }

    /**
     * True only when a client exists and its current status is active; this is the first gate in
     * filter.
     */
    private boolean licensed() {
        return license != null && license.status().active();
    }

    // ---------------------------------------------------------------- engine

    private void loadEngine() {
        // Re-reads config.yml from disk so /automod reload picks up edits, then rebuilds every
        // engine object from it.
        reloadConfig();
        FileConfiguration c = getConfig();

        checkPublic = c.getBoolean("routes.public", true);
        checkPrivate = c.getBoolean("routes.private", true);

        // Rules: an invalid one warns and is skipped instead of failing the reload.
        List<Rule> rules = new ArrayList<>();
        ConfigurationSection rs = c.getConfigurationSection("rules");
        if (rs != null) {
            // Each child of rules is one rule keyed by its id; a rule with enabled: false is left
            // out before any parsing.
            for (String id : rs.getKeys(false)) {
                ConfigurationSection r = rs.getConfigurationSection(id);
                if (r == null || !r.getBoolean("enabled", true)) continue;
                try {
                    // A bad type, action or pattern surfaces as IllegalArgumentException, which
                    // the catch turns into a warning so the other rules still load.
                    rules.add(new Rule(id,
                            Rule.parseType(r.getString("type")),
                            Rule.parseAction(r.getString("action")),
                            r.getInt("points", 1),
                            r.getString("message"),
                            r.getString("bypass-permission"),
                            r.getStringList("patterns")));
                } catch (IllegalArgumentException e) {
                    getLogger().warning("config.yml rules." + id + " skipped: " + e.getMessage());
                }
            }
        }

        // A new FloodTracker is built on each reload and shared by the engine and the test
        // command; the previous instance and its history are dropped.
        flood = new FloodTracker(
                c.getInt("flood.max-messages", 5),
                c.getInt("flood.window-seconds", 8),
                c.getDouble("flood.repeat-similarity", 0.85),
                c.getInt("flood.repeat-window-seconds", 30),
                c.getInt("flood.repeat-history", 3));

        // The engine receives the advertising and flood settings, the detector, the rules built
        // above and this flood tracker.
        engine = new AutoModEngine(
                new AutoModEngine.Settings(
                        c.getBoolean("advertising.enabled", true),
                        c.getInt("advertising.points", 5),
                        c.getString("advertising.message"),
                        c.getBoolean("flood.enabled", true),
                        c.getInt("flood.points", 2),
                        c.getString("flood.message"),
                        c.getInt("flood.max-char-repeat", 6)),
                new AdvertisingDetector(
                        c.getStringList("advertising.whitelist"),
                        c.getBoolean("advertising.block-ips", true),
                        c.getBoolean("advertising.block-invites", true)),
                rules, flood);

        // Each key is parsed as an integer points value, and each value is an action string of the
        // kind runEscalation handles, e.g. 10 -> mute:10m. When escalation is disabled or the
        // section is missing, the map stays empty.
        Map<Integer, String> thresholds = new HashMap<>();
        ConfigurationSection th = c.getConfigurationSection("escalation.thresholds");
        if (c.getBoolean("escalation.enabled", true) && th != null) {
            for (String k : th.getKeys(false)) {
                try {
                    thresholds.put(Integer.parseInt(k), th.getString(k));
                } catch (NumberFormatException e) {
                    getLogger().warning("escalation.thresholds." + k + " is not a number; skipped");
                }
            }
        }
        // Replacing the tracker means points held by the old instance are no longer read after a
        // reload.
        violations = new ViolationTracker(c.getDouble("escalation.decay-per-minute", 0.5), thresholds);

        // The new log is in place before the old one is closed, so filter threads record to it at
        // once. With log.enabled false, modLog becomes null and every record call is skipped.
        ModerationLog oldLog = modLog;
        modLog = c.getBoolean("log.enabled", true)
                ? new ModerationLog(new File(getDataFolder(), "logs").toPath(),
                        c.getInt("log.retention-days", 30), getLogger())
                : null;
        if (oldLog != null) oldLog.close();

        getLogger().info("Loaded " + rules.size() + " custom rules, "
                + thresholds.size() + " escalation steps.");
    }

    // --------------------------------------------------------- the filter hook

    private FilterDecision filter(Player player, String message, ChatRoute route) {
        // Checks run in order: licence, route switches, staff and broadcast routes, mute, then
        // evaluation. An unlicensed server passes all chat unchanged.
        if (!licensed()) return FilterDecision.allow(message);
        if (route == ChatRoute.PUBLIC && !checkPublic) return FilterDecision.allow(message);
        if (route == ChatRoute.PRIVATE && !checkPrivate) return FilterDecision.allow(message);
        // Staff/broadcast chat is never filtered.
        if (route == ChatRoute.STAFF || route == ChatRoute.BROADCAST) return FilterDecision.allow(message);

        long now = System.currentTimeMillis();

        // Mutes cut chat off before anything else.
        Long until = mutedUntil.get(player.getUniqueId());
        // A live mute blocks the message with muted-message, whose %remaining% is filled by
        // formatDuration; 90 s left gives 1m 30s. An expired entry is removed here, and the
        // message goes on to evaluation.
        if (until != null) {
            if (until > now) {
                return FilterDecision.block(message, "automod:muted",
                        getConfig().getString("escalation.muted-message",
                                "&cYou are muted.").replace("%remaining%", formatDuration(until - now)));
            }
            mutedUntil.remove(player.getUniqueId());
        }

        // The player's hasPermission is passed so the engine can check bypass permissions. A null
        // rule in the outcome means nothing matched, and the text passes as sent.
        AutoModEngine.Outcome o = engine.evaluate(
                player.getUniqueId(), player::hasPermission, message, now);
        if (o.rule() == null) return FilterDecision.allow(message);

        // Caps-only edits are not treated as misbehaviour: no points,
        // no log line, no staff alert.
        if (o.points() > 0 || !"cap".equals(o.action())) {
            handleViolation(player, message, o, now);
        }

        // BLOCK keeps the original text and shows the coloured notice. MODIFY and ALLOW pass on
        // the engine's returned text. Every reason is automod: plus the rule id.
        return switch (o.kind()) {
            case BLOCK -> FilterDecision.block(message, "automod:" + o.rule(),
                    color(o.notice()));
            case MODIFY -> FilterDecision.modify(o.message(), "automod:" + o.rule());
            case ALLOW -> FilterDecision.allow(o.message());
        };
    }

    // ----------------------------------------------------------------- enforce

    private void handleViolation(Player player, String message,
                                 AutoModEngine.Outcome o, long now) {
        // Any cap action stops here, whether or not it carried points, so cap outcomes never reach
        // the log, staff alerts or the violation tracker.
        if ("cap".equals(o.action())) return;

        ModerationLog log = modLog;
        if (log != null) {
            // Logged with the original message and the engine's match detail.
            log.record(player.getUniqueId(), player.getName(), o.rule(),
                    o.action(), o.points(), message, o.detail());
        }

        if (getConfig().getBoolean("notify-staff", true)) {
            // The configured format's placeholders are filled, and the whole line is coloured
            // once. Only online players with starchat.automod.notify receive it.
            String alert = color(getConfig().getString("notify-format",
                            "[AutoMod] %player% - %rule% (%action%): %message%")
                    .replace("%player%", player.getName())
                    .replace("%rule%", o.rule())
                    .replace("%action%", o.action())
                    .replace("%message%", ChatColor.stripColor(message)));
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (p.hasPermission("starchat.automod.notify")) p.sendMessage(alert);
            }
        }

        // Only warn actions message the player here.
        if ("warn".equals(o.action()) && o.notice() != null) {
            player.sendMessage(color(o.notice()));
        }

        // Each action string returned by violations.add for this addition is run in turn through
        // runEscalation.
        for (String action : violations.add(player.getUniqueId(), o.points(), now)) {
            runEscalation(player, action);
        }
    }

    /**
     * Handles one escalation action. warn sends warn-message, mute:<duration> stores a mute
     * deadline, and command:<text> dispatches a console command. Other strings do nothing.
     * Prefixes match regardless of case.
     */
    private void runEscalation(Player player, String action) {
        if (action == null) return;
        // Current points are read only for the %points% placeholder, where they are truncated to
        // an int, so 7.8 becomes 7.
        double pts = violations.points(player.getUniqueId(), System.currentTimeMillis());
        ModerationLog log = modLog;

        if (action.equalsIgnoreCase("warn")) {
            player.sendMessage(color(getConfig().getString("escalation.warn-message",
                    "&cWarning.")));

        } else if (action.toLowerCase(Locale.ROOT).startsWith("mute:")) {
            // Offset 5 skips the mute: prefix, so mute:10m gives 600000 ms. A bad duration parses
            // to -1, and nothing is stored or logged.
            long ms = parseDuration(action.substring(5));
            if (ms > 0) {
                mutedUntil.put(player.getUniqueId(), System.currentTimeMillis() + ms);
                if (log != null) log.record(player.getUniqueId(), player.getName(),
                        "escalation", "mute " + formatDuration(ms), 0, "", null);
            }

        } else if (action.toLowerCase(Locale.ROOT).startsWith("command:")) {
            // Offset 8 skips command:. Placeholders are filled now on the calling thread, so the
            // scheduled task only dispatches the finished string.
            String command = action.substring(8)
                    .replace("%player%", player.getName())
                    .replace("%uuid%", player.getUniqueId().toString())
                    .replace("%points%", String.valueOf((int) pts));
            // Commands run on the global region scheduler, as console.
            Bukkit.getGlobalRegionScheduler().execute(this,
                    () -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command));
            if (log != null) log.record(player.getUniqueId(), player.getName(),
                    "escalation", "command", 0, command, null);
        }
    }

    // ---------------------------------------------------------------- command

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Every subcommand, status included, needs starchat.automod.admin.
        if (!sender.hasPermission("starchat.automod.admin")) {
            sender.sendMessage(ChatColor.RED + "No permission.");
            return true;
        }
        // No arguments means status, and subcommands match case-insensitively.
        String sub = args.length == 0 ? "status" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            // license prints the same status block, then queues an immediate re-check on the
            // client.
            case "status", "license" -> {
                LicenseClient.Status s = license == null ? null : license.status();
                sender.sendMessage(color("&#F8E593AutoMod &#F2E8DCv" + getDescription().getVersion()));
                sender.sendMessage(color("&#B0B0B0Licence: &#F2E8DC" + (s == null ? "not configured"
                        : s.state() + " (" + s.detail() + ")")));
                if (s != null && s.payload() != null) {
                    // expiresAt is in epoch seconds, so it is scaled to milliseconds for Date.
                    sender.sendMessage(color("&#B0B0B0Token valid until: &#F2E8DC"
                            + new Date(s.payload().expiresAt() * 1000L)));
                }
                sender.sendMessage(color("&#B0B0B0Muted players: &#F2E8DC" + mutedUntil.size()
                        + " &#B0B0B0| log lines dropped: &#F2E8DC"
                        + (modLog == null ? 0L : modLog.dropped())));
                if (sub.equals("license") && license != null) {
                    license.refreshNow();
                    sender.sendMessage(color("&#B0B0B0Licence re-check queued."));
                }
            }
            case "reload" -> {
                // Rebuilds everything from config but keeps the existing LicenseClient, which is
                // why a changed key needs a restart.
                loadEngine();
                sender.sendMessage(color("&#B8E6C8AutoMod configuration reloaded."
                        + " (Changing license-key needs a restart.)"));
            }
            case "test" -> {
                if (args.length < 2) {
                    sender.sendMessage("/automod test <message>");
                    return true;
                }
                // The words after test are rejoined with single spaces into the message to
                // evaluate.
                String msg = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
                // Dry run: a permission-less player on a zero UUID, whose flood
                // state is discarded right after.
                AutoModEngine.Outcome o = engine.evaluate(new UUID(0, 0), p -> false,
                        msg, System.currentTimeMillis());
                // Clearing the dry-run history stops repeated tests from coming back as rate or
                // repeat. No points are added, because handleViolation is never called here.
                flood.forget(new UUID(0, 0));
                sender.sendMessage(color("&#B0B0B0Result: &#F2E8DC" + o.kind()
                        + (o.rule() == null ? "" : " &#B0B0B0rule=&#F2E8DC" + o.rule()
                        + " &#B0B0B0match=&#F2E8DC" + o.detail())
                        + " &#B0B0B0-> &#F2E8DC" + o.message()));
            }
            case "mute" -> {
                if (args.length < 3) {
                    sender.sendMessage("/automod mute <player> <duration e.g. 10m>");
                    return true;
                }
                // Only online players can be muted, matched by exact name. A duration such as 10m
                // is required; a bad one parses to -1 and is rejected.
                Player t = Bukkit.getPlayerExact(args[1]);
                long ms = parseDuration(args[2]);
                if (t == null || ms <= 0) {
                    sender.sendMessage(ChatColor.RED + "Unknown player or bad duration.");
                    return true;
                }
                // Overwrites any existing deadline rather than extending it.
                mutedUntil.put(t.getUniqueId(), System.currentTimeMillis() + ms);
                if (modLog != null) modLog.record(t.getUniqueId(), t.getName(), "manual",
                        "mute " + formatDuration(ms) + " by " + sender.getName(), 0, "", null);
                sender.sendMessage(color("&#B8E6C8Muted " + t.getName()
                        + " for " + formatDuration(ms)));
            }
            case "unmute" -> {
                if (args.length < 2) {
                    sender.sendMessage("/automod unmute <player>");
                    return true;
                }
                Player t = Bukkit.getPlayerExact(args[1]);
                if (t == null) {
                    sender.sendMessage(ChatColor.RED + "Player not online.");
                    return true;
                }
                // Removes the mute and resets the player's violation points, as the reply states.
                mutedUntil.remove(t.getUniqueId());
                violations.reset(t.getUniqueId());
                sender.sendMessage(color("&#B8E6C8Unmuted " + t.getName()
                        + " and cleared their points."));
            }
            case "history" -> {
                if (args.length < 2) {
                    sender.sendMessage("/automod history <player>");
                    return true;
                }
                Player t = Bukkit.getPlayerExact(args[1]);
                if (t == null) {
                    sender.sendMessage(ChatColor.RED + "Player not online.");
                    return true;
                }
                // points() gets the current time, and the value is shown to one decimal place with
                // Locale.ROOT, so the separator is always a dot.
                sender.sendMessage(color("&#B0B0B0" + t.getName() + ": &#F2E8DC"
                        + String.format(Locale.ROOT, "%.1f",
                        violations.points(t.getUniqueId(), System.currentTimeMillis()))
                        + " points. Full history: plugins/StarChat-AutoMod/logs/"));
            }
            default -> sender.sendMessage("/automod <status|reload|license|test|mute|unmute|history>");
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // The first argument completes subcommand names by lowercase prefix. The second completes
        // online player names for mute, unmute and history. Anything else gets no suggestions.
        if (args.length == 1) {
            return List.of("status", "reload", "license", "test", "mute", "unmute", "history").stream()
                    .filter(s -> s.startsWith(args[0].toLowerCase(Locale.ROOT))).toList();
        }
        if (args.length == 2 && List.of("mute", "unmute", "history")
                .contains(args[0].toLowerCase(Locale.ROOT))) {
            return Bukkit.getOnlinePlayers().stream().map(Player::getName)
                    .filter(n -> n.toLowerCase(Locale.ROOT)
                            .startsWith(args[1].toLowerCase(Locale.ROOT))).toList();
        }
        return List.of();
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        // Flood history is dropped on quit so the map does not keep offline players; mutes stay in
        // place.
        flood.forget(e.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        // Admins who join while a client exists but is inactive are told its state. If no client
        // was created, nothing is shown.
        if (p.hasPermission("starchat.automod.admin") && license != null && !license.status().active()) {
            p.sendMessage(color("&#EEA7B9[AutoMod] &#F2E8DCInactive: licence "
                    + license.status().state() + ". &#B0B0B0/automod status"));
        }
    }

    // ----------------------------------------------------- mute persistence

    private void loadMutes() {
        // Reads uuid-to-deadline pairs. Keys that are not UUIDs are skipped by the catch.
        // Deadlines already past are left out, and missing or non-numeric values read as 0 count
        // as past.
        File f = new File(getDataFolder(), "mutes.yml");
        if (!f.exists()) return;
        YamlConfiguration y = YamlConfiguration.loadConfiguration(f);
        long now = System.currentTimeMillis();
        for (String k : y.getKeys(false)) {
            try {
                long until = y.getLong(k);
                if (until > now) mutedUntil.put(UUID.fromString(k), until);
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    private void saveMutes() {
        // Builds a fresh file holding only unexpired mutes and replaces mutes.yml with it. A
        // failed save only logs a warning.
        YamlConfiguration y = new YamlConfiguration();
        long now = System.currentTimeMillis();
        mutedUntil.forEach((k, v) -> {
            if (v > now) y.set(k.toString(), v);
        });
        try {
            y.save(new File(getDataFolder(), "mutes.yml"));
        } catch (Exception e) {
            getLogger().warning("Could not save mutes.yml: " + e.getMessage());
        }
    }

    // ---------------------------------------------------------------- helpers

    /** {@code 30s} / {@code 10m} / {@code 2h} / {@code 1d} -> milliseconds, -1 if invalid. */
    static long parseDuration(String s) {
        // After trimming and lowercasing, this accepts up to six digits and one unit letter, so "
        // 2H " gives 7200000, while 1w, 1.5h or 10 give -1. Even 999999d is about 8.6e13 ms, well
        // within long range.
        Matcher m = Pattern.compile("^(\\d{1,6})([smhd])$").matcher(s.trim().toLowerCase(Locale.ROOT));
        if (!m.matches()) return -1;
        long n = Long.parseLong(m.group(1));
        return switch (m.group(2)) {
            case "s" -> n * 1000;
            case "m" -> n * 60_000;
            case "h" -> n * 3_600_000;
            default -> n * 86_400_000;
        };
    }

    /**
     * Under a minute shows seconds, under an hour minutes and seconds, otherwise hours and
     * minutes, so 3700000 ms gives 1h 1m. Anything under one second, zero and negatives included,
     * shows as 1s.
     */
    static String formatDuration(long ms) {
        long s = Math.max(1, ms / 1000);
        if (s < 60) return s + "s";
        if (s < 3600) return (s / 60) + "m " + (s % 60) + "s";
        return (s / 3600) + "h " + ((s % 3600) / 60) + "m";
    }

    /** Translates {@code &#RRGGBB} hex colours plus {@code &} codes. */
    static String color(String s) {
        // Each hex code becomes §x followed by § and each digit, so &#F8E593 becomes
        // §x§F§8§E§5§9§3. quoteReplacement stops the text from being read as group references.
        // Remaining & codes are then translated, and null passes through as null.
        if (s == null) return null;
        Matcher m = HEX.matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            StringBuilder rep = new StringBuilder("§x");
            for (char c : m.group(1).toCharArray()) rep.append('§').append(c);
            m.appendReplacement(sb, Matcher.quoteReplacement(rep.toString()));
        }
        m.appendTail(sb);
        return ChatColor.translateAlternateColorCodes('&', sb.toString());
    }
}
