/*
 * Stand-in for Bukkit's JavaPlugin: a plug-in's data folder, logger, config.yml and the resources
 * of its own jar. The host calls init before onLoad.
 */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin, CommandExecutor, TabCompleter {

    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private URL base;
    private Logger logger;
    private FileConfiguration config;
    private volatile boolean enabled;

    /** Called by the host: base is the URL of the folder or jar root that holds plugin.yml. */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder, URL base) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.base = base;
        // A plain named java.util.logging logger, without the "[Name] " message prefix that
        // Bukkit's PluginLogger adds.
        this.logger = Logger.getLogger(description.getName());
    }

    public String getName() { return description.getName(); }
    public PluginDescriptionFile getDescription() { return description; }
    public File getDataFolder() { return dataFolder; }
    public Logger getLogger() { return logger; }
    public Server getServer() { return server; }
    public boolean isEnabled() { return enabled; }
    /**
     * Only flips the flag; Bukkit's protected setEnabled also calls onEnable or onDisable, which
     * here the PluginManager calls itself.
     */
    public final void setEnabled(boolean enabled) { this.enabled = enabled; }

    public void onLoad() {}
    public void onEnable() {}
    public void onDisable() {}

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }

    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) { return null; }

    public PluginCommand getCommand(String name) {
        PluginCommand cmd = server.getPluginManager().findCommand(name);
        return cmd != null && cmd.getPlugin() == this ? cmd : null;
    }

    public InputStream getResource(String path) {
        try {
            return new URL(base, path).openStream();
        } catch (IOException e) {
            return null;
        }
    }

    public void saveResource(String path, boolean replace) {
        File out = new File(dataFolder, path);
        try (InputStream in = getResource(path)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
            // Returns quietly when the file exists; Bukkit logs a warning in that case.
            if (out.exists() && !replace) return;
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.severe("Could not save " + out + ": " + e);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        InputStream in = getResource("config.yml");
        if (in != null) config.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8)));
    }

    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) saveResource("config.yml", false);
    }
}
