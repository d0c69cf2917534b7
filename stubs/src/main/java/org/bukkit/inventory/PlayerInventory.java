/* Stand-in for Bukkit's PlayerInventory: storage, armour and both hands (main hand is slot 0). */
package org.bukkit.inventory;

import org.bukkit.Material;

public class PlayerInventory extends Inventory {

    /**
     * Unlike Bukkit, nothing here sets the armour or the off hand, so both always read as empty.
     */
    private final ItemStack[] armor = new ItemStack[4];
    private ItemStack offHand;

    public PlayerInventory() { super(36, "Inventory"); }

    public ItemStack getItemInMainHand() {
        ItemStack it = getItem(0);
        return it == null ? new ItemStack(Material.AIR) : it;
    }

    public void setItemInMainHand(ItemStack item) { setItem(0, item); }
    public ItemStack getItemInOffHand() { return offHand == null ? new ItemStack(Material.AIR) : offHand; }
    public ItemStack[] getArmorContents() { return armor.clone(); }
}
