package com.renvovan.starchat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvovan.starchat.api.ChatRoute;
import com.renvovan.starchat.api.FilterDecision;
import com.renvovan.starchat.api.LocalChatMessage;
import com.renvovan.starchat.api.RemoteChatMessage;
import com.renvovan.starchat.telemetry.TelemetryCounters;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ChatTest extends HostTestBase {

    static Player alex;
    static Player sam;

    @BeforeAll
    static void up() throws Exception {
        start();
        alex = join("Alex");
        sam = join("Sam");
    }

    @BeforeEach
    void clear() {
        drain(alex);
        drain(sam);
    }

    @Test
    void publicChatReachesOthersFormattedAndIsLoggedAndCounted() throws Exception {
        List<LocalChatMessage> seen = new ArrayList<>();
        plugin.getApi().registerBroadcastListener(plugin, seen::add);
        host.line("as Alex hello everyone");
        assertEquals(List.of("Alex » hello everyone"), drain(sam));
        assertEquals("hello everyone", seen.get(0).rawMessage());
        plugin.getChatLogManager().flush();
        host.settle();
        try (var logs = Files.list(plugin.getDataFolder().toPath().resolve("logs"))) {
            Path log = logs.findFirst().orElseThrow();
            assertTrue(Files.readString(log).contains("Alex: hello everyone"));
        }
        assertTrue(plugin.getTelemetryCounters().drain().get(TelemetryCounters.Counter.PUBLIC_MESSAGES) >= 1);
    }

    @Test
    void blockedMessageReachesNobodyAndTellsItsSender() {
        host.line("as Alex join spamserver.net now");
        assertEquals(List.of(), drain(sam));
        assertEquals(List.of("Your message was blocked by the chat filter."), drain(alex));
    }

    @Test
    void addonFilterCanBlockAndRewrite() {
        plugin.getApi().registerChatFilter(plugin, (p, m, route) -> route != ChatRoute.PUBLIC ? FilterDecision.allow(m)
                : m.contains("banana") ? FilterDecision.block(m, "test", "&cNo bananas")
                : FilterDecision.modify(m.replace("apple", "pear"), "test"), 1);
        try {
            host.line("as Alex banana time");
            assertEquals(List.of(), drain(sam));
            assertEquals(List.of("No bananas"), drain(alex));
            host.line("as Alex an apple a day");
            assertEquals(List.of("Alex » an pear a day"), drain(sam));
        } finally {
            plugin.getApi().filters().unregisterAll(plugin);
        }
    }

    @Test
    void mentionPingsTheMentionedPlayer() {
        host.line("as Alex look @Sam");
        List<String> got = drain(sam);
        assertTrue(got.contains("Alex » look @Sam"));
        assertTrue(got.contains("(title) You have been mentioned! / Alex mentioned you in chat!"));
    }

    @Test
    void chatColourFromTheGuiComesBackAfterAMention() {
        host.line("as Alex /chatcolor");
        for (int slot : new int[] {12, 37, 41}) host.line("click Alex " + slot); // yellow, bold, underline
        sam.receivedLegacy().clear();
        host.line("as Alex hey @Sam colour after mention");
        host.line("click Alex 49");
        String got = sam.receivedLegacy().get(0).replace('§', '&');
        assertTrue(got.endsWith("» &e&l&nhey &b@Sam&e&l&n colour after mention"), got);
    }

    @Test
    void itemTokenBecomesAPreviewOfTheHeldItem() {
        alex.getInventory().setItemInMainHand(new ItemStack(Material.DIAMOND_SWORD));
        host.line("as Alex see [item]");
        assertEquals(List.of("Alex » see [diamond sword]"), drain(sam));
    }

    @Test
    void staffChatToggleSendsChatToStaffOnly() {
        host.line("op Sam");
        host.line("as Sam /staffchat");
        host.line("as Sam secret plans");
        assertEquals(List.of(), drain(alex));
        assertTrue(drain(sam).contains("STAFFCHAT | Sam » secret plans"));
        host.line("as Sam /staffchat");
    }

    @Test
    void ignoredAndToggledPlayersDoNotReceive() {
        host.line("as Sam /ignore Alex");
        host.line("as Alex are you there");
        host.line("as Sam /ignore Alex");
        host.line("as Sam /chattoggle");
        host.line("as Alex still there");
        host.line("as Sam /chattoggle");
        assertTrue(drain(sam).stream().noneMatch(s -> s.startsWith("Alex »")));
    }

    @Test
    void remoteMessagesAreDeliveredToPlayers() {
        plugin.getApi().deliverRemote(new RemoteChatMessage("lobby", null, "Kim", "global",
                "{\"text\":\"Kim: hi all\"}", "&7[lobby] "));
        assertEquals(List.of("[lobby] Kim: hi all"), drain(sam));
    }
}
