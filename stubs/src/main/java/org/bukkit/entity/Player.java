/*
 * Stand-in for Bukkit's Player: a fake player the host joins. It keeps what it was sent (plain
 * text, colour codes removed) and prints it as "[NAME] text". Permissions are those set on it,
 * else the plugin.yml default of the permission (an undeclared one is for operators only).
 */
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.PlayerInventory;

public class Player implements HumanEntity {

    private final Server server;
    private final String name;
    private final UUID id;
    private final boolean playedBefore;
    private final Set<String> permissions = ConcurrentHashMap.newKeySet();
    private final List<String> received = new CopyOnWriteArrayList<>();
    private final List<String> receivedLegacy = new CopyOnWriteArrayList<>();
    private final PlayerInventory inventory = new PlayerInventory();
    private final Inventory enderChest = new Inventory(27, "Ender Chest");
    private final World world = new World("world");
    private volatile boolean online = true;
    private volatile boolean op;
    private volatile Inventory openInventory;
    private Player killer;
    private EntityDamageEvent lastDamageCause;

    public Player(Server server, String name, boolean playedBefore) {
        this.server = server;
        this.name = name;
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.playedBefore = playedBefore;
    }

    public String getName() { return name; }
    /**
     * Always the player's name here; Bukkit's display name can be changed with setDisplayName,
     * which this stub does not have.
     */
    public String getDisplayName() { return name; }
    public UUID getUniqueId() { return id; }
    public Server getServer() { return server; }
    public World getWorld() { return world; }
    /**
     * Always 0 here; Bukkit reports the client's measured latency.
     */
    public int getPing() { return 0; }
    public boolean isOnline() { return online; }
    public void setOnline(boolean online) { this.online = online; }
    public boolean hasPlayedBefore() { return playedBefore; }
    public boolean isOp() { return op; }
    public void setOp(boolean op) { this.op = op; }
    public Set<String> permissions() { return permissions; }
    public List<String> received() { return received; }
    /** The same messages with their § colour codes. */
    public List<String> receivedLegacy() { return receivedLegacy; }
    public PlayerInventory getInventory() { return inventory; }
    public Inventory getEnderChest() { return enderChest; }
    public Player getKiller() { return killer; }
    public void setKiller(Player killer) { this.killer = killer; }
    public EntityDamageEvent getLastDamageCause() { return lastDamageCause; }
    public void setLastDamageCause(EntityDamageEvent cause) { this.lastDamageCause = cause; }
    public Inventory getOpenInventoryTop() { return openInventory; }

    public boolean hasPermission(String permission) {
        if (permissions.contains(permission)) return true;
        String def = server.getPluginManager().permissionDefault(permission);
        return switch (def == null ? "op" : def.toLowerCase()) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "!op" -> !op;
            default -> op;
        };
    }

    public void sendMessage(String message) {
        received.add(ChatColor.stripColor(message));
        receivedLegacy.add(message);
        Server.print(name, message);
    }

    public void sendActionBar(String message) { sendMessage("(action bar) " + message); }

    /**
     * Nothing is shown and the three timings are ignored; the title is only recorded and printed
     * as a chat line starting "(title)".
     */
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        sendMessage("(title) " + title + " / " + subtitle);
    }

    /**
     * The entity, volume and pitch are ignored; the sound is only recorded and printed as a chat
     * line starting "(sound)".
     */
    public void playSound(Entity at, String sound, float volume, float pitch) {
        sendMessage("(sound) " + sound);
    }

    /**
     * Unlike Bukkit, no InventoryOpenEvent is called, so no listener can cancel the opening.
     */
    public void openInventory(Inventory inventory) {
        openInventory = inventory;
        sendMessage("(opens) " + inventory.describe());
    }

    public void closeInventory() {
        Inventory was = openInventory;
        if (was == null) return;
        openInventory = null;
        server.getPluginManager().callEvent(new org.bukkit.event.inventory.InventoryCloseEvent(this, was));
    }

    private final Spigot spigot = new Spigot();

    public Spigot spigot() { return spigot; }

    /** Stand-in for the component messaging of Spigot's Player.Spigot. */
    public class Spigot {
        public void sendMessage(BaseComponent... components) {
            Player.this.sendMessage(BaseComponent.toLegacyText(components));
        }

        public void sendMessage(ChatMessageType type, BaseComponent... components) {
            String text = BaseComponent.toLegacyText(components);
            if (type == ChatMessageType.ACTION_BAR) sendActionBar(text);
            else Player.this.sendMessage(text);
        }
    }
}
