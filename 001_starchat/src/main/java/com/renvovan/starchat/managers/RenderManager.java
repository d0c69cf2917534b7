/*
 * Captures and displays read-only copies of a player's held item, inventory or ender chest in
 * chest-style GUIs. cacheSnapshot clones the chosen contents into an in-memory map under a random
 * key, with an expiry taken from the settings config. The open...FromCache methods fetch that key
 * through getCachedSnapshot, which drops expired entries when they are read, and lay the items out
 * using slot positions from the renders GUI config. The live open methods read the target player's
 * current items at open time instead of using the cache. Every GUI gets its configured decorations
 * first, then its items, and is then registered with GUIListener and opened; cleanup drops all
 * snapshots taken from one player.
 */
package com.renvovan.starchat.managers;

import com.renvovan.starchat.StarChat;
import com.renvovan.starchat.listeners.GUIListener;
import com.renvovan.starchat.utils.ColorUtils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class RenderManager {

    private final StarChat plugin;
    /**
     * Keyed by the "type-token" strings that cacheSnapshot returns; entries leave the map only
     * through expiry in getCachedSnapshot or through cleanup.
     */
    private final Map<String, CachedSnapshot> snapshotCache = new ConcurrentHashMap<>();

    public RenderManager(StarChat plugin) {
        this.plugin = plugin;
    }

    public void cleanup(String playerName) {
        // Matches on the stored player name rather than on the key, so every snapshot that player
        // created is dropped, whatever its type.
        snapshotCache.entrySet().removeIf(e ->
            e.getValue() != null && playerName.equals(e.getValue().playerName));
    }

    // |-- Cache --|

    public static class CachedSnapshot {
        /**
         * For "inventory" snapshots this is a 41-slot layout: 0-35 storage, 36-39 armor, 40 off
         * hand. "item" holds one element, and "enderchest" holds the chest's own size, or 27 empty
         * slots if reading the chest failed.
         */
        public final ItemStack[] contents;
        /**
         * Epoch milliseconds, compared with System.currentTimeMillis() in getCachedSnapshot.
         */
        public final long expiresAt;
        public final String playerName;

        public CachedSnapshot(ItemStack[] contents, long expiresAt, String playerName) {
            this.contents = contents;
            this.expiresAt = expiresAt;
            this.playerName = playerName;
        }
    }

    public String cacheSnapshot(Player player, String type) {
        int cacheDuration = plugin.getConfigManager().getSettingsConfig().getInt("Features.items-cache-seconds", 60);
        // With the default of 60 seconds this is now + 60000 ms; the 1000L keeps the
        // multiplication in long arithmetic.
        long expiresAt = System.currentTimeMillis() + cacheDuration * 1000L;

        // Encodes the 36-character UUID text, which gives 48 URL-safe base64 characters without
        // padding, and keeps the first 22 of them.
        String token = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8))
            .substring(0, 22);
        // The result looks like "item-" followed by the 22-character token; this string is what
        // callers pass back to the FromCache methods.
        String key = type + "-" + token;

        ItemStack[] contents;
        switch (type) {
            case "item": {
                ItemStack mainHand = player.getInventory().getItemInMainHand();
                // Cloned so that later changes to the player's hand do not alter the stored
                // snapshot.
                contents = new ItemStack[]{mainHand.clone()};
                break;
            }
            case "inventory": {
                contents = cloneArray(player.getInventory().getContents());
                ItemStack[] armor = cloneArray(player.getInventory().getArmorContents());
                ItemStack offHand = player.getInventory().getItemInOffHand().clone();
                // 36 storage + 4 armor + 1 off hand = 41. The Math.min bounds keep only the first
                // 36 storage entries and the first 4 armor entries, even when the source arrays
                // are longer.
                ItemStack[] combined = new ItemStack[41];
                System.arraycopy(contents, 0, combined, 0, Math.min(contents.length, 36));
                System.arraycopy(armor, 0, combined, 36, Math.min(armor.length, 4));
                combined[40] = offHand;
                contents = combined;
                break;
            }
            case "enderchest":
                try {
                    contents = cloneArray(player.getEnderChest().getContents());
                } catch (Exception e) {
                    // If reading the ender chest throws, the snapshot becomes 27 null slots, which
                    // render as an empty chest.
                    contents = new ItemStack[27];
                }
                break;
            default:
                // Unknown types cache nothing and return null, so callers need to check the key
                // before using it.
                return null;
        }

        snapshotCache.put(key, new CachedSnapshot(contents, expiresAt, player.getName()));
        return key;
    }

    /**
     * Expiry is lazy: an expired entry is removed only when someone looks it up. Unknown and
     * expired keys both return null.
     */
    public CachedSnapshot getCachedSnapshot(String cacheKey) {
        CachedSnapshot snapshot = snapshotCache.get(cacheKey);
        if (snapshot == null) return null;
        // The comparison is strict, so a snapshot is still returned at exactly expiresAt.
        if (System.currentTimeMillis() > snapshot.expiresAt) {
            snapshotCache.remove(cacheKey);
            return null;
        }
        return snapshot;
    }

    // |-- Cache GUIs --|

    public void openItemGUIFromCache(Player viewer, String cacheKey) {
        // A missing or expired key sends the "renders.item-expired" message and opens nothing.
        CachedSnapshot snapshot = getCachedSnapshot(cacheKey);
        if (snapshot == null) {
            viewer.sendMessage(ColorUtils.colorize(
                plugin.getConfigManager().getMessage("renders.item-expired")));
            return;
        }

        FileConfiguration guiConfig = plugin.getConfigManager().getRendersGuiConfig();
        String title = ColorUtils.colorize(
            guiConfig.getString("item-gui.title", "&#B0B0B0> Item")
                .replace("%player_name%", snapshot.playerName));
        int size = guiConfig.getInt("item-gui.size", 9);
        // The default layout is one 9-slot row, with the item in the middle slot, 4.
        int itemSlot = guiConfig.getInt("item-gui.item-slot", 4);

        Inventory gui = Bukkit.createInventory(null, size, title);
        // Decorations are placed before the items, so an item placed next overwrites any
        // decoration in the same slot.
        applyDecorations(gui, guiConfig, "item-gui");

        // A zero-length array or a null first element leaves the item slot holding only its
        // decoration, if any.
        if (snapshot.contents.length > 0 && snapshot.contents[0] != null) {
            gui.setItem(itemSlot, snapshot.contents[0]);
        }

        GUIListener.registerRenderInventory(gui);
        viewer.openInventory(gui);
    }

    public void openInventoryGUIFromCache(Player viewer, String cacheKey) {
        CachedSnapshot snapshot = getCachedSnapshot(cacheKey);
        if (snapshot == null) {
            viewer.sendMessage(ColorUtils.colorize(
                plugin.getConfigManager().getMessage("renders.item-expired")));
            return;
        }

        FileConfiguration guiConfig = plugin.getConfigManager().getRendersGuiConfig();
        String title = ColorUtils.colorize(
            guiConfig.getString("inventory-gui.title", "&#B0B0B0> Inventory")
                .replace("%player_name%", snapshot.playerName));
        int size = guiConfig.getInt("inventory-gui.size", 54);

        Inventory gui = Bukkit.createInventory(null, size, title);
        applyDecorations(gui, guiConfig, "inventory-gui");

        // Storage entries 0-35 go to GUI slots 0-35 unchanged; null entries are skipped.
        for (int i = 0; i < 36 && i < snapshot.contents.length; i++) {
            if (snapshot.contents[i] != null) gui.setItem(i, snapshot.contents[i]);
        }

        // The default "45-48" parses to {45,46,47,48}, and contents[36+i] goes to armorSlots[i].
        // So contents[36] lands in slot 45, and configuring fewer slots places fewer armor pieces.
        int[] armorSlots = parseSlotRange(guiConfig.getString("inventory-gui.armor-slots", "45-48"));
        for (int i = 0; i < 4 && i < armorSlots.length; i++) {
            int srcIdx = 36 + i;
            if (srcIdx < snapshot.contents.length && snapshot.contents[srcIdx] != null)
                gui.setItem(armorSlots[i], snapshot.contents[srcIdx]);
        }

        int offHandSlot = guiConfig.getInt("inventory-gui.off-hand-slot", 53);
        // Index 40 is the off-hand entry of the 41-slot layout; it is placed at slot 53 by
        // default.
        if (snapshot.contents.length > 40 && snapshot.contents[40] != null)
            gui.setItem(offHandSlot, snapshot.contents[40]);

        GUIListener.registerRenderInventory(gui);
        viewer.openInventory(gui);
    }

    public void openEnderchestGUIFromCache(Player viewer, String cacheKey) {
        CachedSnapshot snapshot = getCachedSnapshot(cacheKey);
        if (snapshot == null) {
            viewer.sendMessage(ColorUtils.colorize(
                plugin.getConfigManager().getMessage("renders.item-expired")));
            return;
        }

        FileConfiguration guiConfig = plugin.getConfigManager().getRendersGuiConfig();
        String title = ColorUtils.colorize(
            guiConfig.getString("enderchest-gui.title", "&#B0B0B0> Enderchest")
                .replace("%player_name%", snapshot.playerName));
        int size = guiConfig.getInt("enderchest-gui.size", 45);

        Inventory gui = Bukkit.createInventory(null, size, title);
        applyDecorations(gui, guiConfig, "enderchest-gui");

        // Only the first 36 stored slots are shown. A 27-slot chest fills GUI slots 0-26, which
        // leaves the rest of the default 45-slot GUI for decorations.
        for (int i = 0; i < snapshot.contents.length && i < 36; i++) {
            if (snapshot.contents[i] != null) gui.setItem(i, snapshot.contents[i]);
        }

        GUIListener.registerRenderInventory(gui);
        viewer.openInventory(gui);
    }

    // |-- Live GUIs --|

    public void openItemGUI(Player viewer, Player target) {
        // Reads the target's current items at open time, so no cache lookup or expiry check
        // applies.
        FileConfiguration guiConfig = plugin.getConfigManager().getRendersGuiConfig();
        String title = ColorUtils.colorize(
            guiConfig.getString("item-gui.title", "&#B0B0B0> Item")
                .replace("%player_name%", target.getName()));
        int size = guiConfig.getInt("item-gui.size", 9);
        int itemSlot = guiConfig.getInt("item-gui.item-slot", 4);

        Inventory gui = Bukkit.createInventory(null, size, title);
        applyDecorations(gui, guiConfig, "item-gui");

        ItemStack mainHand = target.getInventory().getItemInMainHand();
        // Air is skipped, so an empty hand leaves the slot with its decoration. The item is cloned
        // so the GUI does not hold the target's own stack.
        if (mainHand.getType() != Material.AIR) gui.setItem(itemSlot, mainHand.clone());

        GUIListener.registerRenderInventory(gui);
        viewer.openInventory(gui);
    }

    public void openInventoryGUI(Player viewer, Player target) {
        FileConfiguration guiConfig = plugin.getConfigManager().getRendersGuiConfig();
        String title = ColorUtils.colorize(
            guiConfig.getString("inventory-gui.title", "&#B0B0B0> Inventory")
                .replace("%player_name%", target.getName()));
        int size = guiConfig.getInt("inventory-gui.size", 54);

        Inventory gui = Bukkit.createInventory(null, size, title);
        applyDecorations(gui, guiConfig, "inventory-gui");

        ItemStack[] contents = target.getInventory().getContents();
        for (int i = 0; i < 36 && i < contents.length; i++) {
            if (contents[i] != null) gui.setItem(i, contents[i].clone());
        }

        int[] armorSlots = parseSlotRange(guiConfig.getString("inventory-gui.armor-slots", "45-48"));
        ItemStack[] armor = target.getInventory().getArmorContents();
        // Bukkit returns armor ordered boots, leggings, chestplate, helmet, so with "45-48" the
        // boots land in slot 45.
        for (int i = 0; i < armor.length && i < armorSlots.length; i++) {
            if (armor[i] != null) gui.setItem(armorSlots[i], armor[i].clone());
        }

        int mainSlot = guiConfig.getInt("inventory-gui.main-hand-slot", 51);
        int offSlot = guiConfig.getInt("inventory-gui.off-hand-slot", 53);
        // Unlike the cached view, this view also fills the main-hand slot (default 51), and both
        // hand slots are set even when the hand is empty.
        gui.setItem(mainSlot, target.getInventory().getItemInMainHand().clone());
        gui.setItem(offSlot, target.getInventory().getItemInOffHand().clone());

        GUIListener.registerRenderInventory(gui);
        viewer.openInventory(gui);
    }

    public void openEnderchestGUI(Player viewer, Player target) {
        FileConfiguration guiConfig = plugin.getConfigManager().getRendersGuiConfig();
        String title = ColorUtils.colorize(
            guiConfig.getString("enderchest-gui.title", "&#B0B0B0> Enderchest")
                .replace("%player_name%", target.getName()));
        int size = guiConfig.getInt("enderchest-gui.size", 45);

        Inventory gui = Bukkit.createInventory(null, size, title);
        applyDecorations(gui, guiConfig, "enderchest-gui");

        // Live read of the ender chest, limited to the first 36 slots like the cached view.
        ItemStack[] ecContents = target.getEnderChest().getContents();
        for (int i = 0; i < ecContents.length && i < 36; i++) {
            if (ecContents[i] != null) gui.setItem(i, ecContents[i].clone());
        }

        GUIListener.registerRenderInventory(gui);
        viewer.openInventory(gui);
    }

    // |-- Utils --|

    private void applyDecorations(Inventory gui, FileConfiguration config, String section) {
        // Each child key under "<section>.decorations" is one decoration entry with a material and
        // either "slots" or "slot"; a missing section places nothing.
        ConfigurationSection decos = config.getConfigurationSection(section + ".decorations");
        if (decos == null) return;

        for (String key : decos.getKeys(false)) {
            String materialName = config.getString(section + ".decorations." + key + ".material", "BLACK_STAINED_GLASS_PANE");
            Material material;
            try {
                // Upper-casing lets "stone" match STONE. Unknown or misspelled names fall back to
                // black stained glass pane.
                material = Material.valueOf(materialName.toUpperCase());
            } catch (Exception e) {
                material = Material.BLACK_STAINED_GLASS_PANE;
            }

            ItemStack decoItem = new ItemStack(material);
            ItemMeta meta = decoItem.getItemMeta();
            if (meta != null) {
                // A single-space name hides the item's default name in the tooltip.
                meta.setDisplayName(" ");
                decoItem.setItemMeta(meta);
            }

            String slotsStr = config.getString(section + ".decorations." + key + ".slots");
            String slotStr = config.getString(section + ".decorations." + key + ".slot");

            // "slots" takes precedence when both keys are set. Slots outside the GUI size are
            // skipped instead of being placed.
            if (slotsStr != null) {
                int[] slots = parseSlotRange(slotsStr);
                for (int slot : slots) {
                    if (slot >= 0 && slot < gui.getSize()) gui.setItem(slot, decoItem);
                }
            } else if (slotStr != null) {
                try {
                    int slot = Integer.parseInt(slotStr);
                    if (slot >= 0 && slot < gui.getSize()) gui.setItem(slot, decoItem);
                } catch (NumberFormatException ignored) {}
            }
        }
    }

    /**
     * "45-48" gives {45,46,47,48} and "7" gives {7}; null, empty or non-numeric input gives an
     * empty array. Only the first two parts of a split are read.
     */
    private int[] parseSlotRange(String range) {
        if (range == null || range.isEmpty()) return new int[0];
        if (range.contains("-")) {
            String[] parts = range.split("-");
            try {
                int start = Integer.parseInt(parts[0].trim());
                int end = Integer.parseInt(parts[1].trim());
                int[] slots = new int[end - start + 1];
                for (int i = 0; i < slots.length; i++) slots[i] = start + i;
                return slots;
            } catch (NumberFormatException e) {
                return new int[0];
            }
        }
        try {
            return new int[]{Integer.parseInt(range.trim())};
        } catch (NumberFormatException e) {
            return new int[0];
        }
    }

    /**
     * Null input becomes an empty array. Null elements stay null and the others are cloned, so
     * later changes to the player's stacks do not show in the copy.
     */
    private ItemStack[] cloneArray(ItemStack[] original) {
        if (original == null) return new ItemStack[0];
        ItemStack[] cloned = new ItemStack[original.length];
        for (int i = 0; i < original.length; i++) {
            cloned[i] = original[i] != null ? original[i].clone() : null;
        }
        return cloned;
    }
}
