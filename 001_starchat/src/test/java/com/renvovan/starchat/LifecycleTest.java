package com.renvovan.starchat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvovan.starchat.api.StarChatApi;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LifecycleTest extends HostTestBase {

    @BeforeAll
    static void up() throws Exception {
        start("settings.yml", "telemetry:\n  enabled: false\n", // an old file: no config-version
                "language.yml", "config-version: 1\n"); // current, so its missing keys read the bundled text
    }

    @Test
    void enableSavesConfigsOpensDatabaseAndRegistersApiAndCommands() {
        assertTrue(plugin.isEnabled());
        for (String f : List.of("settings.yml", "language.yml", "formatting/format-components.yml",
                "filter/filter-rules.yml", "announcer/announcements.yml", "database/database.yml")) {
            assertTrue(Files.exists(plugin.getDataFolder().toPath().resolve(f)), f);
        }
        assertTrue(new com.renvovan.starchat.managers.ConfigValidator(plugin).validateAll().isEmpty());
        assertTrue(Files.exists(plugin.getDataFolder().toPath().resolve("database/starchat.mv.db")));
        assertNotNull(Bukkit.getServicesManager().load(StarChatApi.class));
        for (String c : List.of("starchat", "msg", "reply", "ignore", "ignoreall", "staffchat", "spymsg", "chatping",
                "chattoggle", "mutechat", "clearchat", "broadcast", "chatcolor", "chatlog", "announce")) {
            assertNotNull(plugin.getCommand(c), c);
        }
    }

    @Test
    void anOldSettingsFileIsUpgradedKeepingTheUsersValueWithABackup() throws Exception {
        Path data = plugin.getDataFolder().toPath();
        String settings = Files.readString(data.resolve("settings.yml"));
        assertTrue(settings.contains("config-version: 1") && settings.contains("listenerPriority: NORMAL"), settings);
        assertFalse(plugin.getConfigManager().getSettingsConfig().getBoolean("telemetry.enabled"));
        try (var backups = Files.list(data.resolve("backups"))) {
            assertTrue(backups.anyMatch(b -> b.getFileName().toString().matches("settings\\.yml\\..*\\.v0\\.bak")));
        }
    }

    @Test
    void everyLanguageKeyTheCodeAsksForExists() {
        for (String key : List.of("commands.general.no-permission", "commands.general.only-players",
                "chat-filter.blocked", "chat-mute.muted", "renders.item-expired", "commands.admin.similarity")) {
            assertFalse(plugin.getConfigManager().getMessage(key).contains("Missing message"), key);
        }
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void disableWritesTheLastChatLinesAndUnregistersTheApi() throws Exception {
        join("Alex");
        host.line("as Alex hello one");
        host.line("as Alex hello two");
        host.stop();
        assertFalse(plugin.isEnabled());
        try (var logs = Files.list(plugin.getDataFolder().toPath().resolve("logs"))) {
            String log = Files.readString(logs.findFirst().orElseThrow());
            assertTrue(log.contains("Alex: hello one") && log.contains("Alex: hello two"), log);
        }
        assertEquals(null, Bukkit.getServicesManager().load(StarChatApi.class));
        host = null;
    }
}
