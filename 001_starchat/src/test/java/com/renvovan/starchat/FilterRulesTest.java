package com.renvovan.starchat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvovan.starchat.filter.FilterManager;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FilterRulesTest extends HostTestBase {

    static FilterManager filter;

    @BeforeAll
    static void up() throws Exception {
        start("filter/filter-whitelist.yml", "whitelist: [classidiot]\n");
        filter = plugin.getFilterManager();
    }

    @Test
    void censorRuleStarsTheWordAndGivesPoints() {
        Player p = join("Censored");
        FilterManager.FilterResult r = filter.checkMessage(p, "you Idiot!");
        assertTrue(r.isAllowed());
        assertEquals("you *****!", r.getMessage());
        assertEquals(2, plugin.getPointsManager().getPoints(p.getUniqueId()));
    }

    @Test
    void blockRuleAndWhitelist() {
        Player p = join("Blocked");
        assertFalse(filter.checkMessage(p, "go to 10.0.0.1").isAllowed());
        assertEquals("the classidiot game", filter.checkMessage(p, "the classidiot game").getMessage());
    }

    @Test
    void floodCooldownBlocksTheSecondQuickMessage() {
        Player p = join("Flooder");
        FileConfiguration c = plugin.getConfigManager().getChatFilterConfig();
        c.set("anti-flood.cooldown-ms", 60_000);
        try {
            assertTrue(filter.checkMessage(p, "first message").isAllowed());
            assertFalse(filter.checkMessage(p, "something else").isAllowed());
        } finally {
            c.set("anti-flood.cooldown-ms", 0);
        }
    }

    @Test
    void similarMessagesAreBlockedAsRepeats() {
        Player p = join("Repeater");
        assertTrue(filter.checkMessage(p, "buy my stuff now").isAllowed());
        assertFalse(filter.checkMessage(p, "buy my stuff now!").isAllowed());
        assertEquals(0.8, filter.calculateSimilarity("hello", "HALLO"), 1e-9);
    }

    @Test
    void capsAreLoweredAndBypassSkipsEverything() {
        Player p = join("Shouter");
        assertEquals("stop shouting", filter.checkMessage(p, "STOP SHOUTING").getMessage());
        host.line("op Shouter");
        assertEquals("you idiot", filter.checkMessage(p, "you idiot").getMessage());
    }
}
