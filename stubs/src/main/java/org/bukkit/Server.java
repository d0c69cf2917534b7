/*
 * Stand-in for the Minecraft server behind Bukkit: the online players, the console, plug-ins,
 * services, commands and the tick scheduler. Everything a player or the console receives is printed
 * as "[RECEIVER] text" with colour codes removed.
 */
package org.bukkit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {

    private final List<Player> online = new CopyOnWriteArrayList<>();
    private final PluginManager pluginManager = new PluginManager(this);
    private final ServicesManager servicesManager = new ServicesManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final GlobalRegionScheduler globalRegionScheduler = new GlobalRegionScheduler(scheduler);
    private final AsyncScheduler asyncScheduler = new AsyncScheduler(scheduler);
    private final CommandSender console = new CommandSender() {
        public void sendMessage(String message) { print("CONSOLE", message); }
        public boolean hasPermission(String permission) { return true; }
        public String getName() { return "CONSOLE"; }
        public Server getServer() { return Server.this; }
    };

    public static void print(String receiver, String text) {
        System.out.println("[" + receiver + "] " + ChatColor.stripColor(text));
    }

    public Collection<? extends Player> getOnlinePlayers() { return Collections.unmodifiableList(online); }
    public List<Player> online() { return online; }

    public Player getPlayer(UUID id) {
        for (Player p : online) if (p.getUniqueId().equals(id)) return p;
        return null;
    }

    public Player getPlayerExact(String name) {
        for (Player p : online) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public CommandSender getConsoleSender() { return console; }
    public PluginManager getPluginManager() { return pluginManager; }
    public ServicesManager getServicesManager() { return servicesManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public GlobalRegionScheduler getGlobalRegionScheduler() { return globalRegionScheduler; }
    public AsyncScheduler getAsyncScheduler() { return asyncScheduler; }
    /**
     * These are fixed strings here, unlike a real server, which reports its own build and game
     * version.
     */
    public String getVersion() { return "stand-in (MC: 1.20.4)"; }
    public String getName() { return "StandInServer"; }
    public String getMinecraftVersion() { return "1.20.4"; }

    public int broadcastMessage(String message) {
        // Every online player gets the message here, unlike Bukkit, which sends only to holders of
        // the user broadcast permission. The count returned is therefore simply the number of
        // players online.
        for (Player p : online) p.sendMessage(message);
        console.sendMessage(message);
        return online.size();
    }

    /** Runs a command line (without the slash) as the sender; false when no plug-in declares it. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        List<String> words = new ArrayList<>(Arrays.asList(line.trim().split("\\s+")));
        String label = words.remove(0);
        PluginCommand command = pluginManager.findCommand(label);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        command.execute(sender, label, words.toArray(new String[0]));
        return true;
    }
}
