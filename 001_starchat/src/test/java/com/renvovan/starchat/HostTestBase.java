package com.renvovan.starchat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.host.Host;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.io.TempDir;

/** Starts StarChat on the stand-in host, with config files overridden before enable. */
abstract class HostTestBase {

    @TempDir
    static Path dir;
    static Host host;
    static StarChat plugin;

    /** Pairs of a file under plugins/StarChat and the YAML to write there before enabling. */
    static void start(String... files) throws Exception {
        for (int i = 0; i < files.length; i += 2) {
            Path f = dir.resolve("plugins/StarChat/" + files[i]);
            Files.createDirectories(f.getParent());
            Files.writeString(f, files[i + 1]);
        }
        host = Host.fromClasspath(dir);
        plugin = StarChat.getInstance();
        // Tests chat faster than a person; the flood test sets its own cooldown.
        plugin.getConfigManager().getChatFilterConfig().set("anti-flood.cooldown-ms", 0);
    }

    @AfterAll
    static void stopHost() {
        if (host != null) host.stop();
    }

    static Player join(String name) {
        host.line("join " + name);
        return host.player(name);
    }

    /** What the player received since the last call. */
    static List<String> drain(Player p) {
        List<String> out = List.copyOf(p.received());
        p.received().clear();
        return out;
    }
}
