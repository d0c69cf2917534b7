/*
 * Handles clicks in StarChat's inventories. Render previews (items, inventories, ender chests,
 * weapons) are read-only. In the chat colour selector a colour slot picks that colour, the
 * bold/italic/underline items toggle, the reset item resets and the arrows turn the page; the
 * selector is then reopened to show the change. Inventories are known by identity, registered by
 * the managers when they open them and forgotten when closed.
 */
package com.renvovan.starchat.listeners;

import com.renvovan.starchat.StarChat;
import com.renvovan.starchat.managers.ChatColorManager;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;

public class GUIListener implements Listener {

    private static final Set<Inventory> colorInventories = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
    private static final Set<Inventory> renderInventories = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    private final StarChat plugin;

    public GUIListener(StarChat plugin) {
        this.plugin = plugin;
    }

    public static void registerColorInventory(Inventory inventory) {
        colorInventories.add(inventory);
    }

    public static void registerRenderInventory(Inventory inventory) {
        renderInventories.add(inventory);
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        Inventory inv = event.getInventory();
        if (renderInventories.contains(inv)) {
            event.setCancelled(true);
            return;
        }
        if (!colorInventories.contains(inv)) return;
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player) || event.getClickedInventory() != inv) return;

        ChatColorManager colors = plugin.getChatColorManager();
        FileConfiguration config = plugin.getConfigManager().getChatColorConfig();
        int slot = event.getRawSlot();
        int page = colors.getCurrentPage(player.getUniqueId());
        List<Integer> colorSlots = colors.getColorSlots();

        if (colorSlots.contains(slot)) {
            int index = page * colorSlots.size() + colorSlots.indexOf(slot);
            List<ChatColorManager.ColorEntry> entries = colors.loadColors();
            if (index >= entries.size()) return;
            ChatColorManager.ColorEntry entry = entries.get(index);
            if (!entry.permission.isEmpty() && !player.hasPermission(entry.permission)
                    && !player.hasPermission("starchat.admin")) return;
            colors.setColor(player, entry.colorCode);
        } else if (slot == config.getInt("gui.format-items.bold.slot", 37)) {
            colors.toggleBold(player);
        } else if (slot == config.getInt("gui.format-items.italic.slot", 39)) {
            colors.toggleItalic(player);
        } else if (slot == config.getInt("gui.format-items.underline.slot", 41)) {
            colors.toggleUnderline(player);
        } else if (slot == config.getInt("gui.reset.slot", 49)) {
            colors.resetColor(player);
        } else if (slot == config.getInt("gui.pagination.prev-slot", 45) && page > 0) {
            page--;
        } else if (slot == config.getInt("gui.pagination.next-slot", 53)) {
            page++;
        } else {
            return;
        }
        colors.openColorGUI(player, page);
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        colorInventories.remove(event.getInventory());
        renderInventories.remove(event.getInventory());
    }
}
