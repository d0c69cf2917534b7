/*
 * Stand-in for the Minecraft server's start: loads plug-ins from their plugin.yml, enables them in
 * depend order, then reads console lines until "stop". A line is a console command, or acts for a
 * fake player:
 *   join NAME | quit NAME | as NAME <chat text or /command> | death NAME [KILLER] [CAUSE]
 *   click NAME SLOT | op NAME | perm NAME PERMISSION | give NAME MATERIAL [display name]
 *   tick [N] | stop
 * Ticks also advance by themselves, 20 a second, while it waits for input.
 */
package org.bukkit.host;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public final class Host {

    static {
        if (System.getProperty("java.util.logging.SimpleFormatter.format") == null) {
            System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        }
    }

    public final Server server = new Server();
    private final Path pluginsDir;
    private final Map<String, Player> known = new java.util.concurrent.ConcurrentHashMap<>();

    /** A server whose plug-in data folders live under dir/plugins. */
    public Host(Path dir) {
        this.pluginsDir = dir.resolve("plugins");
        Bukkit.setServer(server);
    }

    /** Loads every plugin.yml the class loader sees (the plug-ins under test) and enables them. */
    public static Host fromClasspath(Path dir) throws Exception {
        Host host = new Host(dir);
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        host.loadAll(Collections.list(loader.getResources("plugin.yml")), loader);
        return host;
    }

    /** Loads the plug-ins behind the given plugin.yml URLs, then calls onLoad and onEnable in depend order. */
    public void loadAll(List<URL> descriptors, ClassLoader loader) throws Exception {
        List<PluginDescriptionFile> descs = new ArrayList<>();
        List<URL> bases = new ArrayList<>();
        for (URL url : descriptors) {
            try (InputStream in = url.openStream()) {
                descs.add(new PluginDescriptionFile(in));
            }
            bases.add(new URL(url, "."));
        }
        Set<String> names = new HashSet<>();
        descs.forEach(d -> names.add(d.getName()));
        Set<String> placed = new LinkedHashSet<>();
        List<JavaPlugin> order = new ArrayList<>();
        boolean progress = true;
        while (progress) {
            progress = false;
            for (int i = 0; i < descs.size(); i++) {
                PluginDescriptionFile d = descs.get(i);
                if (placed.contains(d.getName())) continue;
                boolean ready = true;
                for (String dep : d.getDepend()) ready &= placed.contains(dep);
                for (String dep : d.getSoftDepend()) ready &= !names.contains(dep) || placed.contains(dep);
                if (!ready) continue;
                JavaPlugin plugin = (JavaPlugin) Class.forName(d.getMain(), true, loader)
                        .getDeclaredConstructor().newInstance();
                plugin.init(server, d, pluginsDir.resolve(d.getName()).toFile(), bases.get(i));
                server.getPluginManager().addPlugin(plugin);
                placed.add(d.getName());
                order.add(plugin);
                progress = true;
            }
        }
        for (PluginDescriptionFile d : descs) {
            if (!placed.contains(d.getName())) {
                server.getConsoleSender().sendMessage("Could not load " + d.getName() + ": unknown dependency " + d.getDepend());
            }
        }
        for (JavaPlugin p : order) p.onLoad();
        for (JavaPlugin p : order) server.getPluginManager().enablePlugin(p);
    }

    public Player player(String name) {
        return server.getPlayerExact(name);
    }

    public void tick(int n) {
        for (int i = 0; i < n; i++) server.getScheduler().tick();
    }

    /** Lets queued async work finish and the sync work it schedules run. */
    public void settle() {
        for (int i = 0; i < 5; i++) {
            server.getScheduler().awaitAsync();
            tick(1);
        }
    }

    /** Runs one console line; false after "stop". */
    public boolean line(String line) {
        String[] w = line.trim().split("\\s+", 3);
        if (w[0].isEmpty()) return true;
        String rest = w.length > 2 ? w[2] : "";
        switch (w[0].toLowerCase()) {
            case "stop" -> {
                stop();
                return false;
            }
            case "tick" -> tick(w.length > 1 ? Integer.parseInt(w[1]) : 1);
            case "join" -> join(w[1]);
            case "quit" -> quit(w[1]);
            case "as" -> as(w[1], rest);
            case "death" -> death(w[1], w.length > 2 ? line.trim().split("\\s+") : new String[0]);
            case "click" -> click(w[1], Integer.parseInt(rest.trim()));
            case "op" -> require(w[1]).setOp(true);
            case "perm" -> require(w[1]).permissions().add(rest.trim());
            case "give" -> give(w[1], rest);
            default -> server.dispatchCommand(server.getConsoleSender(), line.trim());
        }
        settle();
        return true;
    }

    private Player require(String name) {
        Player p = player(name);
        if (p == null) throw new IllegalArgumentException(name + " is not online");
        return p;
    }

    public Player join(String name) {
        Player old = known.get(name.toLowerCase());
        // Operator status and permissions carry over only from an earlier join in this run; a real
        // server keeps operators in ops.json across restarts.
        Player p = new Player(server, name, old != null);
        if (old != null) {
            p.setOp(old.isOp());
            p.permissions().addAll(old.permissions());
        }
        known.put(name.toLowerCase(), p);
        server.online().add(p);
        PlayerJoinEvent e = new PlayerJoinEvent(p, "\u00A7e" + name + " joined the game");
        server.getPluginManager().callEvent(e);
        if (e.getJoinMessage() != null) server.broadcastMessage(e.getJoinMessage());
        return p;
    }

    public void quit(String name) {
        Player p = require(name);
        p.closeInventory();
        PlayerQuitEvent e = new PlayerQuitEvent(p, "\u00A7e" + name + " left the game");
        server.getPluginManager().callEvent(e);
        server.online().remove(p);
        p.setOnline(false);
        if (e.getQuitMessage() != null) server.broadcastMessage(e.getQuitMessage());
    }

    public void as(String name, String text) {
        Player p = require(name);
        if (text.startsWith("/")) {
            // No PlayerCommandPreprocessEvent is called before the command runs, unlike on a
            // Bukkit server.
            server.dispatchCommand(p, text.substring(1));
            return;
        }
        // The event is flagged asynchronous, but its listeners run on this thread before the
        // method returns, not on a separate chat thread as on a real server.
        AsyncPlayerChatEvent e = new AsyncPlayerChatEvent(true, p, text, new LinkedHashSet<>(server.online()));
        server.getPluginManager().callEvent(e);
        if (e.isCancelled()) return;
        String out = String.format(e.getFormat(), p.getDisplayName(), e.getMessage());
        for (Player r : e.getRecipients()) r.sendMessage(out);
        server.getConsoleSender().sendMessage(out);
    }

    private void death(String name, String[] words) {
        Player p = require(name);
        Player killer = words.length > 2 ? player(words[2]) : null;
        EntityDamageEvent.DamageCause cause = words.length > 3
                ? EntityDamageEvent.DamageCause.valueOf(words[3].toUpperCase())
                : killer != null ? EntityDamageEvent.DamageCause.ENTITY_ATTACK : EntityDamageEvent.DamageCause.FALL;
        p.setKiller(killer);
        p.setLastDamageCause(new EntityDamageEvent(p, cause));
        // Nothing else of a death happens here: the event carries no drops or experience, and no
        // respawn follows.
        PlayerDeathEvent e = new PlayerDeathEvent(p, killer != null
                ? name + " was slain by " + killer.getName() : name + " died");
        server.getPluginManager().callEvent(e);
        if (e.getDeathMessage() != null) server.broadcastMessage(e.getDeathMessage());
    }

    private void click(String name, int slot) {
        Player p = require(name);
        Inventory top = p.getOpenInventoryTop();
        if (top == null) {
            server.getConsoleSender().sendMessage(name + " has no inventory open");
            return;
        }
        // Only the event is called; a click that no listener cancels moves no items, unlike on a
        // real server.
        server.getPluginManager().callEvent(new InventoryClickEvent(p, top, slot));
    }

    private void give(String name, String spec) {
        String[] s = spec.trim().split("\\s+", 2);
        ItemStack item = new ItemStack(Material.valueOf(s[0].toUpperCase()));
        if (s.length > 1) {
            ItemMeta meta = item.getItemMeta();
            meta.setDisplayName(s[1]);
            item.setItemMeta(meta);
        }
        require(name).getInventory().setItemInMainHand(item);
    }

    public void stop() {
        List<JavaPlugin> plugins = new ArrayList<>(server.getPluginManager().plugins());
        Collections.reverse(plugins);
        for (JavaPlugin p : plugins) server.getPluginManager().disablePlugin(p);
    }

    /** Arguments: the plug-in jars. The server folder is the working directory. */
    public static void main(String[] args) throws Exception {
        List<URL> jars = new ArrayList<>();
        List<URL> descriptors = new ArrayList<>();
        for (String a : args) {
            URL jar = new File(a).toURI().toURL();
            jars.add(jar);
            descriptors.add(new URL("jar:" + jar + "!/plugin.yml"));
        }
        URLClassLoader loader = new URLClassLoader(jars.toArray(new URL[0]), Host.class.getClassLoader());
        Thread.currentThread().setContextClassLoader(loader);
        Host host = new Host(Path.of("."));
        host.loadAll(descriptors, loader);
        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String l; (l = in.readLine()) != null; ) input.add(l);
            } catch (Exception ignored) {
            }
            input.add("stop");
        }, "Console");
        reader.setDaemon(true);
        reader.start();
        while (true) {
            // Unlike a real server's steady 20 ticks a second, a tick runs here only after 50 ms
            // pass with no input, while each handled line advances five ticks through settle.
            String l = input.poll(50, TimeUnit.MILLISECONDS);
            if (l == null) {
                host.tick(1);
                continue;
            }
            try {
                if (!host.line(l)) break;
            } catch (RuntimeException e) {
                host.server.getConsoleSender().sendMessage("Error: " + e);
            }
        }
        System.exit(0);
    }
}
