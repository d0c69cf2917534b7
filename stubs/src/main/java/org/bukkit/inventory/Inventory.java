/* Stand-in for Bukkit's Inventory: a titled row of item slots. */
package org.bukkit.inventory;

/**
 * A concrete class here, where Bukkit's Inventory is an interface; describe is a host helper with
 * no Bukkit counterpart.
 */
public class Inventory {

    private final ItemStack[] items;
    private final String title;

    public Inventory(int size, String title) {
        this.items = new ItemStack[size];
        this.title = title;
    }

    public int getSize() { return items.length; }
    public String getTitle() { return title; }
    public ItemStack getItem(int slot) { return slot >= 0 && slot < items.length ? items[slot] : null; }
    public void setItem(int slot, ItemStack item) { if (slot >= 0 && slot < items.length) items[slot] = item; }
    public ItemStack[] getContents() { return items.clone(); }

    /** The title and every filled slot as "slot:TYPE name", for the host's print-out. */
    public String describe() {
        StringBuilder sb = new StringBuilder(title == null ? "" : title).append(" |");
        for (int i = 0; i < items.length; i++) {
            ItemStack it = items[i];
            if (it == null) continue;
            sb.append(' ').append(i).append(':').append(it.getType());
            if (it.hasItemMeta() && it.getItemMeta().hasDisplayName()) {
                sb.append(" \"").append(it.getItemMeta().getDisplayName()).append('"');
            }
        }
        return sb.toString();
    }
}
