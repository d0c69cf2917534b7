package com.renvovan.starchat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EventsTest extends HostTestBase {

    @BeforeAll
    static void up() throws Exception {
        start("settings.yml", "Features:\n  minigames:\n    enabled: true\n",
                "announcer/announcements.yml", "delay: 30\nannouncements:\n  one:\n    message: \"&eVote for us!\"\n",
                "minigames.yml", "initial-delay: 20\ninterval: 600\nmin-players: 1\ntypes:\n"
                        + "  math: {enabled: false}\n  unscramble: {enabled: false}\n  type-race: {enabled: false}\n"
                        + "  trivia:\n    questions:\n      q: {question: \"Capital of Italy?\", answers: [rome]}\n");
    }

    @Test
    void firstJoinReturnAndQuitMessages() {
        Player watcher = join("Watcher");
        join("Newbie");
        assertTrue(drain(watcher).contains("[★] Welcome Newbie to the server for the first time!"));
        host.line("quit Newbie");
        assertTrue(drain(watcher).contains("[-] Newbie"));
        Player back = join("Newbie");
        host.tick(20);
        assertTrue(drain(watcher).contains("[+] Newbie"));
        assertTrue(drain(back).contains("Have fun, Newbie!"));
    }

    @Test
    void deathMessagesByKillerAndCause() {
        Player victim = join("Victim");
        join("Killer");
        host.line("death Victim");
        host.line("death Victim Killer");
        List<String> got = drain(victim);
        assertTrue(got.contains("☠ Victim fell from a high place"));
        assertTrue(got.contains("☠ Victim was slain by Killer [Fist]"));
    }

    @Test
    void chatColorGuiPicksColorsFormatsAndReset() {
        Player p = join("Painter");
        host.line("as Painter /chatcolor");
        host.line("click Painter 14");
        host.line("click Painter 37");
        String[] data = plugin.getChatColorManager().getPlayerColorData(p.getUniqueId());
        assertEquals(List.of("&c", "true"), List.of(data[0], data[1]));
        assertEquals(Material.RED_DYE, p.getOpenInventoryTop().getItem(14).getType());
        host.line("click Painter 49");
        assertEquals("&f", plugin.getChatColorManager().getPlayerColorData(p.getUniqueId())[0]);
    }

    @Test
    void stateIsKeptAcrossQuitAndRejoin() {
        join("Keeper");
        host.line("as Keeper /chatping");
        host.line("as Keeper /ignoreall");
        host.line("as Keeper /chatcolor");
        host.line("click Keeper 12");
        host.line("quit Keeper");
        Player again = join("Keeper");
        assertTrue(plugin.getPrivateMessageManager().hasMessagesClosed(again.getUniqueId()));
        assertTrue(!plugin.getMentionManager().isPingEnabled(again.getUniqueId()));
        assertEquals("&e", plugin.getChatColorManager().getPlayerColorData(again.getUniqueId())[0]);
    }

    @Test
    void announcerAndMinigameRunOnTimers() {
        Player p = join("Gamer");
        host.tick(600);
        List<String> got = drain(p);
        assertTrue(got.contains("Vote for us!"), got.toString());
        assertTrue(got.stream().anyMatch(s -> s.contains("Capital of Italy?")), got.toString());
        host.line("as Gamer Rome");
        assertTrue(drain(p).stream().anyMatch(s -> s.contains("Gamer answered correctly")));
    }
}
