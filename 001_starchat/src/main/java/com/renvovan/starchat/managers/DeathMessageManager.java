/*
 * Builds death messages and broadcasts them to every online player, choosing a template from the
 * death-messages config by damage cause and by whether a player killer exists. With a killer, the
 * weapon name is put into the text. If it can be found again after colorizing, it becomes a chat
 * component whose hover lists the weapon's enchantments and lore and whose click runs the item
 * preview command. openWeaponPreview shows the held weapon in a one-row inventory. Without a
 * killer, a plain colorized line is sent.
 */
package com.renvovan.starchat.managers;

import com.renvovan.starchat.StarChat;
import com.renvovan.starchat.utils.ColorUtils;
import com.renvovan.starchat.utils.ItemNames;

import java.util.List;
import java.util.Random;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class DeathMessageManager {

    private final StarChat plugin;
    private final Random random;

    public DeathMessageManager(StarChat plugin) {
        this.plugin = plugin;
        this.random = new Random();
    }

    /**
     * Defaults to on when the setting is absent; handleDeath does not check it.
     */
    public boolean isEnabled() {
        return plugin.getConfigManager().getSettingsConfig().getBoolean("Features.death-messages.enabled", true);
    }

    public void handleDeath(Player victim, Player killer, EntityDamageEvent.DamageCause cause) {
        FileConfiguration deathConfig = plugin.getConfigManager().getDeathMessagesConfig();
        
        String format;
        
        // Templates are looked up under messages.pvp or messages.environment plus the lower-cased
        // cause name, so FALL becomes messages.environment.fall.
        if (killer != null) {
            List<String> messages = deathConfig.getStringList("messages.pvp." + cause.name().toLowerCase());
            // A list at that key means one entry is picked at random; otherwise the key is read as
            // a single string, then the category's default key, then the built-in text.
            if (messages.isEmpty()) {
                format = deathConfig.getString("messages.pvp." + cause.name().toLowerCase(), 
                    deathConfig.getString("messages.pvp.default", "&#EEA7B9☠ &#F2E8DC%victim% &#B0B0B0was slain by &#EEA7B9%killer% &#B0B0B0[&#F8E593%weapon%&#B0B0B0]"));
            } else {
                format = messages.get(random.nextInt(messages.size()));
            }
        } else {
            List<String> messages = deathConfig.getStringList("messages.environment." + cause.name().toLowerCase());
            if (messages.isEmpty()) {
                format = deathConfig.getString("messages.environment." + cause.name().toLowerCase(), 
                    deathConfig.getString("messages.environment.default", "&#EEA7B9☠ &#F2E8DC%victim% &#B0B0B0died"));
            } else {
                format = messages.get(random.nextInt(messages.size()));
            }
        }
        
        format = format.replace("%victim%", victim.getName());
        
        if (killer != null) {
            format = format.replace("%killer%", killer.getName());
            // The weapon is the killer's current main-hand item; an empty hand is named Fist.
            ItemStack weapon = killer.getInventory().getItemInMainHand();
            String weaponName = getItemDisplayName(weapon);
            format = format.replace("%weapon%", weaponName);
            
            sendDeathMessageWithItem(format, weaponName, weapon, killer);
        } else {
            String finalMsg = ColorUtils.colorize(format);
            for (Player p : Bukkit.getOnlinePlayers()) {
                p.sendMessage(finalMsg);
            }
        }
    }
    
    private void sendDeathMessageWithItem(String format, String weaponName, ItemStack weapon, Player killer) {
        String colorized = ColorUtils.colorize(format);
        String weaponColorized = ColorUtils.colorize(weaponName);
        
        // The colorized weapon text is searched for in the colorized line so the line can be split
        // around it; only the first match becomes interactive. If it isn't found, the plain line
        // is sent with no hover or click.
        int weaponIndex = colorized.indexOf(weaponColorized);
        if (weaponIndex == -1) {
            for (Player p : Bukkit.getOnlinePlayers()) {
                p.sendMessage(colorized);
            }
            return;
        }
        
        String before = colorized.substring(0, weaponIndex);
        String after = colorized.substring(weaponIndex + weaponColorized.length());
        
        // Each part is parsed as legacy text, so the colour codes from colorize become component
        // styling.
        TextComponent beforeComp = new TextComponent(TextComponent.fromLegacyText(before));
        TextComponent weaponComp = new TextComponent(TextComponent.fromLegacyText(weaponColorized));
        TextComponent afterComp = new TextComponent(TextComponent.fromLegacyText(after));
        
        StringBuilder hoverBuilder = new StringBuilder();
        hoverBuilder.append("&#F8E593&l").append(weaponName).append("\n");
        
        if (weapon.hasItemMeta()) {
            ItemMeta meta = weapon.getItemMeta();
            if (meta.hasEnchants()) {
                // Each enchantment is listed by its key without namespace and its numeric level,
                // for example "sharpness 5".
                meta.getEnchants().forEach((ench, level) -> 
                    hoverBuilder.append("&#B8E6C8").append(ench.getKey().getKey()).append(" ").append(level).append("\n")
                );
            }
            if (meta.hasLore()) {
                for (String lore : meta.getLore()) {
                    hoverBuilder.append("&#D4B8E6").append(lore).append("\n");
                }
            }
        }
        
        // A fixed closing line is added after a blank line, and the whole hover text is colorized
        // at once.
        hoverBuilder.append("\n&#F8E593&l→ &r&#F2E8DC\u1D04\u029F\u026A\u1D04\u1D0B \u1D1B\u1D0F \u1D18\u0280\u1D07\u1D20\u026A\u1D07\u1D21 \u026A\u1D1B\u1D07\u1D0D");
        
        weaponComp.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
            new Content[]{ new Text(TextComponent.fromLegacyText(ColorUtils.colorize(hoverBuilder.toString()))) }));
        // The click passes the killer's name to the preview command, so the preview shows whatever
        // the killer holds when it is clicked, not what they held at the death.
        weaponComp.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/starchat previewitem " + killer.getName()));
        
        for (Player p : Bukkit.getOnlinePlayers()) {
            p.spigot().sendMessage(beforeComp, weaponComp, afterComp);
        }
    }
    
    public void openWeaponPreview(Player viewer, Player target) {
        ItemStack weapon = target.getInventory().getItemInMainHand();
        // Nothing opens when the target's hand is empty.
        if (weapon.getType() == Material.AIR) return;

        String title = ColorUtils.colorize("&#B0B0B0☠ Weapon of " + target.getName());
        // Nine-slot inventory with no holder: every slot gets a glass pane with a blank name, and
        // then slot 4, the centre, gets a clone of the weapon.
        Inventory gui = Bukkit.createInventory(null, 9, title);
        
        ItemStack glass = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta gm = glass.getItemMeta();
        gm.setDisplayName(" ");
        glass.setItemMeta(gm);
        
        for (int i = 0; i < 9; i++) {
            gui.setItem(i, glass);
        }
        
        gui.setItem(4, weapon.clone());
        
        viewer.openInventory(gui);
    }
    
    private String getItemDisplayName(ItemStack item) {
        // Null and air both count as an empty hand.
        if (item == null || item.getType() == Material.AIR) {
            return "Fist";
        }
        
        // Custom display names are returned through ItemNames.
        if (item.hasItemMeta() && item.getItemMeta().hasDisplayName()) {
            return ItemNames.displayName(item.getItemMeta());
        }
        
        // Otherwise the material name is title-cased: DIAMOND_SWORD becomes "Diamond Sword".
        String name = item.getType().name().replace('_', ' ');
        String[] words = name.toLowerCase().split(" ");
        StringBuilder sb = new StringBuilder();
        for (String w : words) {
            sb.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1)).append(" ");
        }
        return sb.toString().trim();
    }
}
