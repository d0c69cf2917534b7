/*
 * Integration tests that boot a simulated server from the classpath into a per-test temporary
 * folder. They join an operator, Admin, and a plain player, Alex, then drive everything through
 * typed lines. Each test calls up itself. down stops whatever host is still running, including one
 * the test restarted.
 */
package com.renvovan.starchat.automod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvovan.starchat.StarChat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.host.Host;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AutoModHostTest {

    @TempDir
    Path dir;
    Host host;

    @AfterEach
    void down() {
        if (host != null) host.stop();
    }

    /**
     * Runs a slash command as Admin. The inbox is cleared first so the result holds only this
     * command's replies. A copy is returned because the next call clears the live list.
     */
    private List<String> console(String line) {
        Player admin = host.player("Admin");
        admin.received().clear();
        host.line("as Admin /" + line);
        return List.copyOf(admin.received());
    }

    private void up() throws Exception {
        host = Host.fromClasspath(dir);
        host.line("join Admin");
        host.line("op Admin");
        host.line("join Alex");
        host.tick(40);
    }

    @Test
    void enablesBehindStarChatRegistersItsFilterAndStaysInactiveWithoutLicence() throws Exception {
        up();
        Plugin automod = host.server.getPluginManager().getPlugin("StarChat-AutoMod");
        assertTrue(automod.isEnabled());
        // Exactly one chat filter is expected to be registered, and the add-on reports its version
        // under "automod".
        assertEquals(1, StarChat.getInstance().getApi().filters().size());
        assertEquals("2.0.0", StarChat.getInstance().getApi().addons().get("automod"));
        assertTrue(console("automod status").contains("Licence: not configured"));
        // With no licence the filter stays inactive, so this scam phrase reaches Admin unchanged.
        host.line("as Alex free nitro for everyone");
        assertTrue(host.player("Admin").received().contains("Alex » free nitro for everyone"));
    }

    @Test
    void testCommandShowsTheEngineVerdict() throws Exception {
        up();
        // The test command evaluates text even without a licence. The reported match has the
        // spaces removed.
        assertEquals(List.of("Result: BLOCK rule=scam match=freenitro -> get free nitro"),
                console("automod test get free nitro"));
        assertEquals(List.of("Result: MODIFY rule=mild match=damn -> ****"), console("automod test damn"));
        assertEquals(List.of("AutoMod configuration reloaded. (Changing license-key needs a restart.)"),
                console("automod reload"));
        // Alex is not an operator, so the command is refused with a permission message.
        host.line("as Alex /automod status");
        assertTrue(host.player("Alex").received().stream().anyMatch(s -> s.contains("permission")));
    }

    @Test
    void muteIsKeptInMutesYmlAcrossARestartAndLogged() throws Exception {
        up();
        // "10m" is shown as "10m 0s". A word that is not a duration gets the error reply.
        assertEquals(List.of("Muted Alex for 10m 0s"), console("automod mute Alex 10m"));
        assertEquals(List.of("Unknown player or bad duration."), console("automod mute Alex soon"));
        // A manual mute adds no violation points.
        assertTrue(console("automod history Alex").get(0).startsWith("Alex: 0.0 points."));
        // The host is stopped before the files are read. The test expects the mute and the log
        // line to have been written to disk by then.
        host.stop();
        Path data = dir.resolve("plugins/StarChat-AutoMod");
        assertTrue(Files.readString(data.resolve("mutes.yml")).contains(host.player("Alex").getUniqueId().toString()));
        try (var logs = Files.list(data.resolve("logs"))) {
            assertTrue(Files.readString(logs.findFirst().orElseThrow()).contains("mute 10m 0s by Admin"));
        }
        // The second start reuses the same folder, so the mute must be read back from mutes.yml.
        up();
        assertTrue(console("automod status").contains("Muted players: 1 | log lines dropped: 0"));
        // Unmuting also clears the player's points.
        assertEquals(List.of("Unmuted Alex and cleared their points."), console("automod unmute Alex"));
        assertTrue(console("automod status").contains("Muted players: 0 | log lines dropped: 0"));
    }
}
