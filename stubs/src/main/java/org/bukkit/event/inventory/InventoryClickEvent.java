/* Stand-in for Bukkit's InventoryClickEvent: a click on a slot of the open (top) inventory. */
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends Event implements Cancellable {

    private final HumanEntity who;
    private final Inventory inventory;
    private final int rawSlot;
    private boolean cancelled;

    public InventoryClickEvent(HumanEntity who, Inventory inventory, int rawSlot) {
        this.who = who;
        this.inventory = inventory;
        this.rawSlot = rawSlot;
    }

    public HumanEntity getWhoClicked() { return who; }
    public Inventory getInventory() { return inventory; }
    /**
     * Any raw slot at or past the top size gives null here; Bukkit gives the player's own
     * inventory for those slots.
     */
    public Inventory getClickedInventory() { return rawSlot < inventory.getSize() ? inventory : null; }
    public int getRawSlot() { return rawSlot; }
    public ItemStack getCurrentItem() { return getClickedInventory() == null ? null : inventory.getItem(rawSlot); }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
