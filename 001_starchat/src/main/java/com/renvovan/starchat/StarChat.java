/*
 * Starts and stops a Bukkit chat plugin. onEnable checks for the Folia region scheduler class,
 * loads and validates configuration, opens the database, checks for optional hook plugins, and
 * builds the feature managers. It then wires up listeners, commands, the timed announcer and
 * minigames, a public API registered as a service, and optional telemetry. The order matters:
 * config must be loaded before any feature flag is read, and the hook flags must be set before
 * managers are built. A static instance and getters share the managers with the rest of the
 * plugin. reload re-reads config and restarts timed features, and onDisable stops telemetry and
 * the API first and closes the database last.
 */
package com.renvovan.starchat;

import com.renvovan.starchat.api.impl.StarChatApiImpl;
import com.renvovan.starchat.chat.FormatManager;
import com.renvovan.starchat.chat.MentionManager;
import com.renvovan.starchat.chat.PlaceholderManager;
import com.renvovan.starchat.commands.AnnounceCommand;
import com.renvovan.starchat.commands.BaseCommand;
import com.renvovan.starchat.commands.BroadcastCommand;
import com.renvovan.starchat.commands.ChatColorCommand;
import com.renvovan.starchat.commands.ChatLogCommand;
import com.renvovan.starchat.commands.ChatPingCommand;
import com.renvovan.starchat.commands.ChatToggleCommand;
import com.renvovan.starchat.commands.ClearChatCommand;
import com.renvovan.starchat.commands.IgnoreAllCommand;
import com.renvovan.starchat.commands.IgnoreCommand;
import com.renvovan.starchat.commands.MsgCommand;
import com.renvovan.starchat.commands.MuteChatCommand;
import com.renvovan.starchat.commands.ReplyCommand;
import com.renvovan.starchat.commands.SpyMsgCommand;
import com.renvovan.starchat.commands.StaffChatCommand;
import com.renvovan.starchat.commands.StarChatCommand;
import com.renvovan.starchat.database.DatabaseManager;
import com.renvovan.starchat.filter.FilterManager;
import com.renvovan.starchat.listeners.ChatListener;
import com.renvovan.starchat.listeners.DeathListener;
import com.renvovan.starchat.listeners.GUIListener;
import com.renvovan.starchat.listeners.JoinLeaveListener;
import com.renvovan.starchat.listeners.PersistenceListener;
import com.renvovan.starchat.managers.AnnouncerManager;
import com.renvovan.starchat.managers.ChatColorManager;
import com.renvovan.starchat.managers.ChatLogManager;
import com.renvovan.starchat.managers.ConfigManager;
import com.renvovan.starchat.managers.ConfigValidator;
import com.renvovan.starchat.managers.DeathMessageManager;
import com.renvovan.starchat.managers.JoinLeaveManager;
import com.renvovan.starchat.managers.PointsManager;
import com.renvovan.starchat.managers.PrivateMessageManager;
import com.renvovan.starchat.managers.RenderManager;
import com.renvovan.starchat.managers.StaffChatManager;
import com.renvovan.starchat.minigames.MinigameManager;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class StarChat extends JavaPlugin implements Listener {

    /**
     * Assigned as the first step of onEnable so getInstance already returns this object for any
     * code that runs during startup; it holds null until then.
     */
    private static StarChat instance;

    private ConfigManager configManager;
    private DatabaseManager databaseManager;
    private FormatManager formatManager;
    private PlaceholderManager placeholderManager;
    private MentionManager mentionManager;
    private FilterManager filterManager;
    private PointsManager pointsManager;
    private StaffChatManager staffChatManager;
    private AnnouncerManager announcerManager;
    private RenderManager renderManager;
    private DeathMessageManager deathMessageManager;
    private MinigameManager minigameManager;
    private ChatColorManager chatColorManager;
    private JoinLeaveManager joinLeaveManager;
    private ChatLogManager chatLogManager;
    private PrivateMessageManager privateMessageManager;
    private ChatListener chatListener;
    private StarChatApiImpl api;

    /**
     * Created when the plugin object is constructed, so the counters exist even when telemetry is
     * off and telemetryClient stays null; the same object is passed to the client and returned by
     * getTelemetryCounters.
     */
    private final com.renvovan.starchat.telemetry.TelemetryCounters telemetryCounters = new com.renvovan.starchat.telemetry.TelemetryCounters();
    private com.renvovan.starchat.telemetry.TelemetryClient telemetryClient;
    /**
     * Time at which onEnable finished; the banner's load time is measured up to it and the
     * telemetry uptime is measured from it.
     */
    private long enabledAtMs;

    /**
     * These flags are written only by detectServerSoftware and detectHooks during onEnable and
     * stay false before that; the banner, the telemetry snapshot and the getters read them.
     */
    private boolean foliaDetected = false;
    private boolean placeholderApiEnabled = false;
    private boolean luckPermsEnabled = false;
    private boolean vaultEnabled = false;
    private boolean discordSrvEnabled = false;

    @Override
    public void onEnable() {
        instance = this;
        // Start point for the load duration printed in the startup banner.
        long start = System.currentTimeMillis();

        // Detect server software
        detectServerSoftware();

        // Initialize config manager
        configManager = new ConfigManager(this);
        // Loaded before the validator, the database and every feature-flag check below, since all
        // of them read these configs.
        configManager.loadAll();

        // Config integrity check
        new ConfigValidator(this).validateAll();

        // Initialize database
        databaseManager = new DatabaseManager(this);
        // initialize reports failure by returning false; startup does not stop here, it only logs
        // at severe level, so every manager below is still constructed without a working database.
        if (!databaseManager.initialize()) {
            getLogger().severe("Failed to initialize database! Some features will be disabled.");
        }

        // Detect plugin hooks
        detectHooks();

        // Initialize managers
        formatManager = new FormatManager(this);
        // Hooks were detected just above, so the hook flags are already set when these
        // constructors run.
        placeholderManager = new PlaceholderManager(this);
        mentionManager = new MentionManager(this);
        filterManager = new FilterManager(this);
        pointsManager = new PointsManager(this);
        staffChatManager = new StaffChatManager(this);
        privateMessageManager = new PrivateMessageManager(this);
        announcerManager = new AnnouncerManager(this);
        renderManager = new RenderManager(this);
        deathMessageManager = new DeathMessageManager(this);
        minigameManager = new MinigameManager(this);
        chatColorManager = new ChatColorManager(this);
        joinLeaveManager = new JoinLeaveManager(this);
        chatLogManager = new ChatLogManager(this);

        // Register listeners
        registerListeners();

        // Register commands
        registerCommands();

        // Start announcer
        if (configManager.getAnnouncementsConfig().getBoolean("enabled", true)) {
            // A missing "enabled" key counts as true here, so the announcer runs by default, while
            // minigames below default to off.
            announcerManager.start();
        }

        // Start minigames if enabled
        if (configManager.getSettingsConfig().getBoolean("Features.minigames.enabled", false)) {
            minigameManager.start();
        }

        // Expose the public API for other plugins.
        api = new StarChatApiImpl(this);
        // The API object is registered both as an event listener and as a Bukkit service under the
        // StarChatApi interface at Normal priority; onDisable unregisters the service.
        getServer().getPluginManager().registerEvents(api, this);
        getServer().getServicesManager().register(
                com.renvovan.starchat.api.StarChatApi.class, api, this,
                org.bukkit.plugin.ServicePriority.Normal);

        // Anonymous telemetry (default on; opt-out via settings.yml telemetry.enabled: false).
        startTelemetry();
        // Set after telemetry has started, so the banner's elapsed time covers all of startup,
        // telemetry included.
        this.enabledAtMs = System.currentTimeMillis();

        // Startup banner
        long elapsed = enabledAtMs - start;
        printStartupBanner(elapsed);
    }

    /** Starts anonymous telemetry unless disabled in config. */
    private void startTelemetry() {
        // When telemetry.enabled is false this logs and returns early, leaving telemetryClient
        // null, which onDisable and getTelemetryClient have to allow for.
        FileConfiguration settings = configManager.getSettingsConfig();
        if (!settings.getBoolean("telemetry.enabled", true)) {
            getLogger().info("Anonymous usage statistics are disabled (telemetry.enabled: false).");
            return;
        }
        String endpoint = settings.getString("telemetry.endpoint",
                com.renvovan.starchat.telemetry.TelemetryClient.DEFAULT_ENDPOINT);
        // The client receives the logger, the configured or default endpoint, the data folder
        // path, the plugin version, the shared counters and a reference to telemetrySnapshot, so a
        // fresh snapshot is built each time the client calls it.
        this.telemetryClient = new com.renvovan.starchat.telemetry.TelemetryClient(
                getLogger(), endpoint, getDataFolder().toPath(),
                getDescription().getVersion(), telemetryCounters, this::telemetrySnapshot);
        telemetryClient.start();
        getLogger().info(
                "Anonymous usage statistics enabled (no player data). Opt out: telemetry.enabled: false in settings.yml");
    }

    /** Builds the environment snapshot for telemetry. */
    private com.renvovan.starchat.telemetry.TelemetryPayload.Snapshot telemetrySnapshot() {
        // Collects enabled feature names into a LinkedHashSet, which keeps insertion order and
        // drops duplicates, then packs them with server and runtime details into one Snapshot.
        FileConfiguration settings = configManager.getSettingsConfig();
        java.util.Set<String> features = new java.util.LinkedHashSet<>();
        // Each row pairs a settings.yml path with the feature name reported for it; a missing path
        // counts as disabled.
        String[][] flags = {
                {"Features.mentions.enabled", "mentions"},
                {"Features.staffchat.enabled", "staffchat"},
                {"Features.chat-filter.enabled", "filter"},
                {"Features.join-leave.enabled", "join-leave"},
                {"Features.death-messages.enabled", "death-messages"},
                {"Features.minigames.enabled", "minigames"},
                {"Features.item-show.enabled", "item-show"},
                {"Features.inventory-show.enabled", "inventory-show"},
                {"Features.enderchest-show.enabled", "enderchest-show"},
                {"Features.command-replacer.enabled", "command-replacer"}
        };
        for (String[] flag : flags) {
            // For example, with Features.mentions.enabled set to true and every other flag false,
            // only "mentions" is added from this loop.
            if (settings.getBoolean(flag[0], false)) features.add(flag[1]);
        }
        if (configManager.getAnnouncementsConfig().getBoolean("enabled", true)) {
            features.add("announcer");
        }
        // Null-checked because the snapshot may be built while chatLogManager is not yet assigned.
        if (chatLogManager != null && chatLogManager.isEnabled()) features.add("chatlog");
        if (placeholderApiEnabled) features.add("hook-placeholderapi");
        if (luckPermsEnabled) features.add("hook-luckperms");
        if (vaultEnabled) features.add("hook-vault");
        if (discordSrvEnabled) features.add("hook-discordsrv");

        // Java versions up to 8 report "1.x", so "1.8" has its prefix stripped and becomes 8, "21"
        // parses as 21, and an unparsable value or a missing property (default "0") ends up as 0.
        String javaVer = System.getProperty("java.specification.version", "0");
        int javaMajor;
        try {
            javaMajor = Integer.parseInt(javaVer.startsWith("1.") ? javaVer.substring(2) : javaVer);
        } catch (NumberFormatException ex) {
            javaMajor = 0;
        }

        // The arguments in order are null, plugin version, server name, Minecraft version, Java
        // major, Folia flag, online player count, whole minutes since enable (150000 ms gives 2),
        // database type defaulting to "H2", features, an unmodifiable copy of the API's addons or
        // an empty map when api is null, and an empty map.
        return new com.renvovan.starchat.telemetry.TelemetryPayload.Snapshot(
                null,
                getDescription().getVersion(),
                Bukkit.getName(),
                Bukkit.getMinecraftVersion(),
                javaMajor,
                foliaDetected,
                Bukkit.getOnlinePlayers().size(),
                (System.currentTimeMillis() - enabledAtMs) / 60000L,
                configManager.getDatabaseConfig().getString("type", "H2"),
                features,
                api == null ? java.util.Map.of() : java.util.Map.copyOf(api.addons()),
                java.util.Map.of()
        );
    }

    @Override
    public void onDisable() {
        // Every step is null-guarded because startup may have stopped partway or telemetry may be
        // off; the chat log is flushed before the database is closed.
        if (telemetryClient != null) telemetryClient.stop();
        if (api != null) {
            getServer().getServicesManager().unregister(com.renvovan.starchat.api.StarChatApi.class, api);
        }
        if (announcerManager != null) announcerManager.stop();
        if (minigameManager != null) minigameManager.stop();
        if (chatLogManager != null) chatLogManager.flush();
        if (databaseManager != null) databaseManager.close();
        getLogger().info("StarChat disabled.");
    }

    private void detectServerSoftware() {
        try {
            // Folia is detected only by whether this class can be loaded; ClassNotFoundException
            // means a non-Folia server.
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            foliaDetected = true;
        } catch (ClassNotFoundException ignored) {
            foliaDetected = false;
        }
    }

    private void detectHooks() {
        // Each hook counts as present when the plugin manager knows a plugin by that name; whether
        // that plugin is enabled is not checked, and the flags are only ever set to true.
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            placeholderApiEnabled = true;
        }
        if (Bukkit.getPluginManager().getPlugin("LuckPerms") != null) {
            luckPermsEnabled = true;
        }
        if (Bukkit.getPluginManager().getPlugin("Vault") != null) {
            vaultEnabled = true;
        }
        if (Bukkit.getPluginManager().getPlugin("DiscordSRV") != null) {
            discordSrvEnabled = true;
        }
    }

    private void printStartupBanner(long elapsed) {
        // Section-sign codes that color console text: e is yellow, a green, c red, f white and 7
        // gray.
        String yellow = "\u00A7e";
        String green = "\u00A7a";
        String red = "\u00A7c";
        String white = "\u00A7f";
        String gray = "\u00A77";

        getServer().getConsoleSender().sendMessage("");
        getServer().getConsoleSender().sendMessage(yellow + "  ____  _              ____ _           _");
        getServer().getConsoleSender().sendMessage(yellow + " / ___|| |_ __ _ _ __ / ___| |__   __ _| |_");
        getServer().getConsoleSender().sendMessage(yellow + " \\___ \\| __/ _` | '__| |   | '_ \\ / _` | __|");
        getServer().getConsoleSender().sendMessage(yellow + "  ___) | || (_| | |  | |___| | | | (_| | |_");
        getServer().getConsoleSender().sendMessage(yellow + " |____/ \\__\\__,_|_|   \\____|_| |_|\\__,_|\\__|");
        getServer().getConsoleSender().sendMessage("");
        getServer().getConsoleSender().sendMessage(
                yellow + "  ⭐ " + white + "v" + getDescription().getVersion() +
                gray + " by " + yellow + "JaneDoe" +
                gray + " | Loaded in " + white + elapsed + "ms"
        );
        getServer().getConsoleSender().sendMessage("");
        // Builds one Dependencies line with each hook colored green when detected and red when
        // not; Folia is added only when detected.
        StringBuilder deps = new StringBuilder();
        deps.append(yellow).append("  Dependencies: ");
        deps.append(hookColor(placeholderApiEnabled, green, red)).append("PlaceholderAPI").append(gray).append(", ");
        deps.append(hookColor(luckPermsEnabled, green, red)).append("LuckPerms").append(gray).append(", ");
        deps.append(hookColor(vaultEnabled, green, red)).append("Vault").append(gray).append(", ");
        deps.append(hookColor(discordSrvEnabled, green, red)).append("DiscordSRV");
        if (foliaDetected) {
            deps.append(gray).append(", ").append(green).append("Folia");
        }
        getServer().getConsoleSender().sendMessage(deps.toString());
        getServer().getConsoleSender().sendMessage(
                gray + "  Free forever. Optional addons (AutoMod, Network): " +
                white + "plugin-site.example"
        );
        getServer().getConsoleSender().sendMessage("");
    }

    /**
     * Returns the first color for a detected hook and the second color otherwise.
     */
    private String hookColor(boolean enabled, String green, String red) {
        return enabled ? green : red;
    }

    private void registerListeners() {
        // The plugin itself is registered because the class implements Listener; chatListener is
        // kept in a field for getChatListener, while the GUI and persistence listeners are not
        // stored.
        getServer().getPluginManager().registerEvents(this, this);
        chatListener = new ChatListener(this);
        getServer().getPluginManager().registerEvents(chatListener, this);
        getServer().getPluginManager().registerEvents(new GUIListener(this), this);
        getServer().getPluginManager().registerEvents(new PersistenceListener(this), this);
        // The join/leave and death listeners are registered only when their flags are true, and a
        // missing key counts as true; reload does not register or unregister any listener.
        if (configManager.getSettingsConfig().getBoolean("Features.join-leave.enabled", true)) {
            getServer().getPluginManager().registerEvents(new JoinLeaveListener(this), this);
        }
        if (configManager.getSettingsConfig().getBoolean("Features.death-messages.enabled", true)) {
            getServer().getPluginManager().registerEvents(new DeathListener(this), this);
        }
    }

    private void registerCommands() {
        // Each name must also be declared as a command for the plugin; any name that getCommand
        // cannot find is skipped without a message.
        setCommandExecutor("starchat", new StarChatCommand(this));
        setCommandExecutor("msg", new MsgCommand(this));
        setCommandExecutor("reply", new ReplyCommand(this));
        setCommandExecutor("ignore", new IgnoreCommand(this));
        setCommandExecutor("ignoreall", new IgnoreAllCommand(this));
        setCommandExecutor("staffchat", new StaffChatCommand(this));
        setCommandExecutor("spymsg", new SpyMsgCommand(this));
        setCommandExecutor("chatping", new ChatPingCommand(this));
        setCommandExecutor("chattoggle", new ChatToggleCommand(this));
        setCommandExecutor("mutechat", new MuteChatCommand(this));
        setCommandExecutor("clearchat", new ClearChatCommand(this));
        setCommandExecutor("broadcast", new BroadcastCommand(this));
        setCommandExecutor("chatcolor", new ChatColorCommand(this));
        setCommandExecutor("chatlog", new ChatLogCommand(this));
        setCommandExecutor("announce", new AnnounceCommand(this));
    }

    private void setCommandExecutor(String name, BaseCommand executor) {
        // getCommand returns null for a command that is not declared, and that case is skipped;
        // the same object serves as both executor and tab completer.
        PluginCommand cmd = getCommand(name);
        if (cmd != null) {
            cmd.setExecutor(executor);
            cmd.setTabCompleter(executor);
        }
    }

    /**
     * Config is reloaded first so the format, placeholder and filter managers read fresh values.
     * The announcer and minigames are always stopped and then restarted only if their fresh flags
     * allow it. Listeners, commands, hooks, the database and telemetry are left as they are.
     */
    public void reload() {
        configManager.loadAll();
        formatManager.reload();
        placeholderManager.reload();
        filterManager.reload();
        announcerManager.stop();
        if (configManager.getAnnouncementsConfig().getBoolean("enabled", true)) {
            announcerManager.start();
        }
        minigameManager.stop();
        if (configManager.getSettingsConfig().getBoolean("Features.minigames.enabled", false)) {
            minigameManager.start();
        }
        if (chatLogManager != null) chatLogManager.flush();
    }

    /**
     * Before onEnable has run, these return null, and getTelemetryClient also returns null
     * whenever telemetry is disabled.
     */
    public static StarChat getInstance() { return instance; }
    public ConfigManager getConfigManager() { return configManager; }
    public DatabaseManager getDatabaseManager() { return databaseManager; }
    public FormatManager getFormatManager() { return formatManager; }
    public PlaceholderManager getPlaceholderManager() { return placeholderManager; }
    public MentionManager getMentionManager() { return mentionManager; }
    public FilterManager getFilterManager() { return filterManager; }
    public PointsManager getPointsManager() { return pointsManager; }
    public StaffChatManager getStaffChatManager() { return staffChatManager; }
    public AnnouncerManager getAnnouncerManager() { return announcerManager; }
    public RenderManager getRenderManager() { return renderManager; }
    public DeathMessageManager getDeathMessageManager() { return deathMessageManager; }
    public MinigameManager getMinigameManager() { return minigameManager; }
    public ChatColorManager getChatColorManager() { return chatColorManager; }
    public JoinLeaveManager getJoinLeaveManager() { return joinLeaveManager; }
    public ChatLogManager getChatLogManager() { return chatLogManager; }
    public PrivateMessageManager getPrivateMessageManager() { return privateMessageManager; }
    public ChatListener getChatListener() { return chatListener; }

    public boolean isFoliaDetected() { return foliaDetected; }
    public StarChatApiImpl getApi() { return api; }
    public com.renvovan.starchat.telemetry.TelemetryCounters getTelemetryCounters() { return telemetryCounters; }
    public com.renvovan.starchat.telemetry.TelemetryClient getTelemetryClient() { return telemetryClient; }
    public boolean isPlaceholderApiEnabled() { return placeholderApiEnabled; }
    public boolean isLuckPermsEnabled() { return luckPermsEnabled; }
    public boolean isVaultEnabled() { return vaultEnabled; }
    public boolean isDiscordSrvEnabled() { return discordSrvEnabled; }
}
