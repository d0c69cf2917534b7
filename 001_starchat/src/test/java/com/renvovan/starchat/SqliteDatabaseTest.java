package com.renvovan.starchat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SqliteDatabaseTest extends HostTestBase {

    @BeforeAll
    static void up() throws Exception {
        start("database/database.yml", "type: SQLITE\n");
    }

    @Test
    void sqliteSettingStoresPlayerData() {
        UUID a = UUID.randomUUID();
        UUID b = UUID.randomUUID();
        plugin.getDatabaseManager().setPlayerData(a, "pm:closed", "true");
        plugin.getDatabaseManager().addIgnore(a, b);
        host.settle();
        assertTrue(Files.exists(plugin.getDataFolder().toPath().resolve("database/starchat.db")));
        assertEquals("true", plugin.getDatabaseManager().getPlayerData(a, "pm:closed", "false"));
        assertEquals(Set.of(b), plugin.getDatabaseManager().getIgnoredPlayers(a));
    }
}
