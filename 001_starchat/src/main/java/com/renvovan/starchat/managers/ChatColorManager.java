/*
 * Keeps each player's chat color and bold, italic and underline flags in memory, writes each
 * change through the database manager, and builds the paged inventory menu used to pick them.
 * loadColors turns the config's colors list into entries. openColorGUI covers every slot with
 * filler, then places a header, one page of permitted colors, three format toggles, a preview, a
 * reset button and page arrows, all positioned by config with built-in defaults. The setters
 * update the cache before persisting, loadPlayerData fills the cache without persisting, and
 * cleanup clears a player from all three maps.
 */
package com.renvovan.starchat.managers;

import com.renvovan.starchat.StarChat;
import com.renvovan.starchat.listeners.GUIListener;
import com.renvovan.starchat.utils.ColorUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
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

public class ChatColorManager {

    private final StarChat plugin;
    /**
     * Color code per player UUID; without an entry the configured default-color is used for
     * display.
     */
    private final Map<UUID, String> playerColors = new ConcurrentHashMap<>();
    /**
     * Format flags per player, always three long: index 0 bold, 1 italic, 2 underline, matching
     * the last column of fmtDefs and the preview codes.
     */
    private final Map<UUID, boolean[]> playerFormats = new ConcurrentHashMap<>();
    /**
     * Last page shown to each player, already clamped.
     */
    private final Map<UUID, Integer> playerPages = new ConcurrentHashMap<>();

    /**
     * One selectable color read from config; an empty permission means anyone may pick it.
     */
    public static class ColorEntry {
        public final String colorCode;
        public final String displayName;
        public final Material material;
        public final String permission;

        public ColorEntry(String colorCode, String displayName, Material material, String permission) {
            this.colorCode = colorCode;
            this.displayName = displayName;
            this.material = material;
            this.permission = permission;
        }
    }

    public ChatColorManager(StarChat plugin) {
        this.plugin = plugin;
    }

    /**
     * Non-map entries are skipped and missing keys get defaults, so an empty map yields "&f" on
     * white dye. A key present with a null value becomes the text "null" through String.valueOf,
     * which is why that permission is treated as empty. Unknown material names also fall back to
     * white dye.
     */
    public List<ColorEntry> loadColors() {
        FileConfiguration config = plugin.getConfigManager().getChatColorConfig();
        List<ColorEntry> entries = new ArrayList<>();
        List<?> colorList = config.getList("colors");
        if (colorList == null) return entries;
        for (Object obj : colorList) {
            if (!(obj instanceof Map)) continue;
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) obj;
            String colorCode = String.valueOf(map.getOrDefault("color-code", "&f"));
            String displayName = String.valueOf(map.getOrDefault("display-name", colorCode));
            String matStr = String.valueOf(map.getOrDefault("material", "WHITE_DYE")).toUpperCase();
            String permission = String.valueOf(map.getOrDefault("permission", ""));
            if (permission.equals("null")) permission = "";
            Material mat;
            try { mat = Material.valueOf(matStr); } catch (Exception e) { mat = Material.WHITE_DYE; }
            entries.add(new ColorEntry(colorCode, displayName, mat, permission));
        }
        return entries;
    }

    public void openColorGUI(Player player) {
        // Reopens at the page remembered for this player, or the first page.
        openColorGUI(player, playerPages.getOrDefault(player.getUniqueId(), 0));
    }

    public void openColorGUI(Player player, int page) {
        FileConfiguration config = plugin.getConfigManager().getChatColorConfig();
        List<ColorEntry> allColors = loadColors();

        // The slot count is also the page size; getColorSlots has the same default list, so the
        // two must stay identical.
        List<Integer> colorSlots = config.getIntegerList("gui.color-slots");
        if (colorSlots.isEmpty()) {
            colorSlots = Arrays.asList(10,11,12,13,14,15,16,19,20,21,22,23,24,25,28,29,30,31,32,33,34);
        }

        int colorsPerPage = colorSlots.size();
        // With the 21 default slots and 25 colors, ceil(25/21) gives 2 pages, so page 5 is clamped
        // to 1; with no colors there is still one page, and a negative page becomes 0.
        int totalPages = Math.max(1, (int) Math.ceil((double) allColors.size() / colorsPerPage));
        page = Math.max(0, Math.min(page, totalPages - 1));
        playerPages.put(player.getUniqueId(), page);

        String title = ColorUtils.colorize(config.getString("gui.title", "&#F8E593&l⭐ &#F2E8DCChat Color"));
        // Chest inventories need a multiple of 9, and every configured slot must lie between 0 and
        // size - 1.
        int size = config.getInt("gui.size", 54);
        Material borderMat = parseMat(config.getString("gui.border-material", "GRAY_STAINED_GLASS_PANE"), Material.GRAY_STAINED_GLASS_PANE);

        Inventory gui = Bukkit.createInventory(null, size, title);

        // Fill every slot with the filler item
        ItemStack border = makeItem(borderMat, " ", Collections.emptyList());
        // Each slot gets its own clone; later placements overwrite it, and a slot left unfilled
        // keeps the filler.
        for (int i = 0; i < size; i++) {
            gui.setItem(i, border.clone());
        }

        // Header
        int headerSlot = config.getInt("gui.header-slot", 4);
        String headerName = config.getString("gui.header.name", "&#F8E593&l⭐ &#F2E8DCChat Color Selector");
        List<String> headerLore = config.getStringList("gui.header.lore");
        if (headerLore.isEmpty()) headerLore = Arrays.asList("&#B0B0B0Choose your chat color", "");

        gui.setItem(headerSlot, makeItem(Material.NETHER_STAR, ColorUtils.colorize(headerName), colorize(headerLore)));

        // Color items
        String currentColor = playerColors.getOrDefault(player.getUniqueId(), config.getString("default-color", "&f"));
        // Players with no cached flags are shown with every format off.
        boolean[] formats = playerFormats.getOrDefault(player.getUniqueId(), new boolean[]{false, false, false});

        String prefixOn = config.getString("gui.colors.prefix-selected", "&#B8E6C8✔ ");
        String prefixOff = config.getString("gui.colors.prefix-unselected", "&#F8E593● ");
        String previewLine = config.getString("gui.colors.preview-line", "%color_code%This is a preview of the color");
        String stateSelected = config.getString("gui.colors.state-selected", "&#B8E6C8→ Currently selected");
        String stateUnselected = config.getString("gui.colors.state-unselected", "&#F8E593→ Click to select");

        // On page index 1 with 21 slots and 25 colors, colors 21 to 24 fill the first four slots.
        int start = page * colorsPerPage;
        int end = Math.min(start + colorsPerPage, allColors.size());

        for (int i = start; i < end; i++) {
            ColorEntry entry = allColors.get(i);
            int slotIdx = i - start;
            if (slotIdx >= colorSlots.size()) break;

            // Colors needing a permission are skipped unless the player holds it or
            // starchat.admin; the slot stays filler rather than taking the next color.
            if (!entry.permission.isEmpty() && !player.hasPermission(entry.permission) && !player.hasPermission("starchat.admin")) continue;

            // Selection is an exact string match, so "&F" and "&f" count as different.
            boolean selected = currentColor.equals(entry.colorCode);
            String itemName = ColorUtils.colorize((selected ? prefixOn : prefixOff) + entry.displayName);

            List<String> lore = Arrays.asList(
                ColorUtils.colorize(previewLine.replace("%color_code%", entry.colorCode)),
                "",
                ColorUtils.colorize(selected ? stateSelected : stateUnselected)
            );

            gui.setItem(colorSlots.get(slotIdx), makeItem(entry.material, itemName, lore));
        }

        // Format toggles
        ConfigurationSection fi = config.getConfigurationSection("gui.format-items");
        String statusOn = config.getString("gui.toggles.status-on", "&#B8E6C8✔ ON");
        String statusOff = config.getString("gui.toggles.status-off", "&#EEA7B9✖ OFF");
        List<String> toggleLoreTpl = config.getStringList("gui.toggles.lore");
        if (toggleLoreTpl.isEmpty()) toggleLoreTpl = Arrays.asList("%description%", "", "&#B0B0B0Status: %status%", "", "&#F8E593→ Click to toggle");

        // Each row holds the config key, default slot, default material, default name, default
        // description and the index into formats.
        Object[][] fmtDefs = {
            {"bold",      37, "GOLDEN_APPLE", "&#F8E593&lBold",      "&#F2E8DCMakes your text &lbold",       0},
            {"italic",    39, "FEATHER",      "&#C6DEF1&oItalic",    "&#F2E8DCMakes your text &oitalic",     1},
            {"underline", 41, "PAPER",        "&#D4B8E6&nUnderline", "&#F2E8DCMakes your text &nunderlined", 2}
        };

        for (Object[] fd : fmtDefs) {
            String fKey = (String) fd[0];
            // Any field missing from gui.format-items, or the whole section missing, falls back to
            // the row's default.
            int fSlot = fi != null ? fi.getInt(fKey + ".slot", (int) fd[1]) : (int) fd[1];
            Material fMat = parseMat(fi != null ? fi.getString(fKey + ".material", (String) fd[2]) : (String) fd[2], Material.PAPER);
            String fName = fi != null ? fi.getString(fKey + ".name", (String) fd[3]) : (String) fd[3];
            String fDesc = fi != null ? fi.getString(fKey + ".description", (String) fd[4]) : (String) fd[4];

            boolean on = formats[(int) fd[5]];
            String status = on ? statusOn : statusOff;

            List<String> lore = new ArrayList<>();
            for (String line : toggleLoreTpl) {
                // The status is colorized before substitution and the whole line again after, so
                // codes in both template and status are translated.
                lore.add(ColorUtils.colorize(line.replace("%description%", fDesc).replace("%status%", ColorUtils.colorize(status))));
            }

            gui.setItem(fSlot, makeItem(fMat, ColorUtils.colorize(fName), lore));
        }

        // Preview
        ConfigurationSection pvw = config.getConfigurationSection("gui.preview");
        int pvwSlot = pvw != null ? pvw.getInt("slot", 43) : 43;
        Material pvwMat = parseMat(pvw != null ? pvw.getString("material", "OAK_SIGN") : "OAK_SIGN", Material.OAK_SIGN);
        String pvwName = pvw != null ? pvw.getString("name", "&#F8E593&l⭐ &#F2E8DCPreview") : "&#F8E593&l⭐ &#F2E8DCPreview";
        List<String> pvwLoreTpl = pvw != null ? pvw.getStringList("lore") : Collections.emptyList();
        if (pvwLoreTpl.isEmpty()) pvwLoreTpl = Arrays.asList("", "%preview_format%This is how your chat will look!", "");

        // The color goes first because a legacy color code clears formatting placed before it;
        // "&b" with bold and underline gives "&b&l&n".
        String fmtCode = currentColor + (formats[0] ? "&l" : "") + (formats[1] ? "&o" : "") + (formats[2] ? "&n" : "");
        List<String> pvwLore = new ArrayList<>();
        for (String line : pvwLoreTpl) {
            pvwLore.add(ColorUtils.colorize(line.replace("%preview_format%", fmtCode)));
        }

        gui.setItem(pvwSlot, makeItem(pvwMat, ColorUtils.colorize(pvwName), pvwLore));

        // Reset
        ConfigurationSection rst = config.getConfigurationSection("gui.reset");
        int rstSlot = rst != null ? rst.getInt("slot", 49) : 49;
        Material rstMat = parseMat(rst != null ? rst.getString("material", "BARRIER") : "BARRIER", Material.BARRIER);
        String rstName = rst != null ? rst.getString("name", "&#EEA7B9&lReset to Default") : "&#EEA7B9&lReset to Default";
        // This lore is colorized when read, so the fallback below is colorized too.
        List<String> rstLore = rst != null ? colorize(rst.getStringList("lore")) : Collections.emptyList();
        if (rstLore.isEmpty()) rstLore = colorize(Arrays.asList("", "&#B0B0B0Resets your color.", "", "&#EEA7B9→ Click to reset"));

        gui.setItem(rstSlot, makeItem(rstMat, ColorUtils.colorize(rstName), rstLore));

        // Pagination
        if (totalPages > 1) {
            // Arrows appear only with more than one page; the previous arrow is left out on the
            // first page and the next arrow on the last.
            ConfigurationSection pag = config.getConfigurationSection("gui.pagination");
            int prevSlot = pag != null ? pag.getInt("prev-slot", 45) : 45;
            int nextSlot = pag != null ? pag.getInt("next-slot", 53) : 53;

            if (page > 0) {
                String name = pag != null ? pag.getString("prev-item.name", "&#F8E593← Previous Page") : "&#F8E593← Previous Page";
                Material mat = parseMat(pag != null ? pag.getString("prev-item.material", "ARROW") : "ARROW", Material.ARROW);
                // Both arrows show the current page made 1-based, not their target: on page index
                // 0 of 2 the next arrow reads page 1 of 2.
                List<String> lore = buildPageLore(pag != null ? pag.getStringList("prev-item.lore") : Collections.emptyList(), page + 1, totalPages);
                gui.setItem(prevSlot, makeItem(mat, ColorUtils.colorize(name), lore));
            }

            if (page < totalPages - 1) {
                String name = pag != null ? pag.getString("next-item.name", "&#F8E593Next Page →") : "&#F8E593Next Page →";
                Material mat = parseMat(pag != null ? pag.getString("next-item.material", "ARROW") : "ARROW", Material.ARROW);
                List<String> lore = buildPageLore(pag != null ? pag.getStringList("next-item.lore") : Collections.emptyList(), page + 1, totalPages);
                gui.setItem(nextSlot, makeItem(mat, ColorUtils.colorize(name), lore));
            }
        }

        // Register this inventory for click interception
        GUIListener.registerColorInventory(gui);
        player.openInventory(gui);
    }

    /**
     * An empty template becomes a single "Page x of y" line; both numbers are substituted in each
     * line before colorizing.
     */
    private List<String> buildPageLore(List<String> tpl, int current, int total) {
        List<String> out = new ArrayList<>();
        if (tpl.isEmpty()) tpl = Collections.singletonList("&#B0B0B0Page %current_page% of %total_pages%");
        for (String l : tpl) {
            out.add(ColorUtils.colorize(l.replace("%current_page%", String.valueOf(current)).replace("%total_pages%", String.valueOf(total))));
        }
        return out;
    }

    /**
     * Materials with no item meta come back as a plain stack; lore is set only when non-empty.
     */
    private ItemStack makeItem(Material mat, String name, List<String> lore) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            if (!lore.isEmpty()) meta.setLore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }

    private List<String> colorize(List<String> list) {
        List<String> out = new ArrayList<>();
        for (String s : list) out.add(ColorUtils.colorize(s));
        return out;
    }

    /**
     * Matches names case-insensitively; any failure, including a null name, returns the fallback.
     */
    private Material parseMat(String name, Material fallback) {
        try { return Material.valueOf(name.toUpperCase()); } catch (Exception e) { return fallback; }
    }

    // Player state methods
    public void setColor(Player player, String colorCode) {
        // Keeps the cached format flags and saves them with the new color; a player with none
        // cached is saved with every format off.
        playerColors.put(player.getUniqueId(), colorCode);
        boolean[] f = playerFormats.getOrDefault(player.getUniqueId(), new boolean[3]);
        plugin.getDatabaseManager().setPlayerColor(player.getUniqueId(), colorCode, f[0], f[1], f[2]);
    }

    /**
     * Flips flag 0 on the cached array, or on a fresh all-false array that the put then stores,
     * and persists with the cached color or the configured default-color when none is cached.
     */
    public void toggleBold(Player player) {
        boolean[] f = playerFormats.getOrDefault(player.getUniqueId(), new boolean[]{false, false, false});
        f[0] = !f[0];
        playerFormats.put(player.getUniqueId(), f);
        plugin.getDatabaseManager().setPlayerColor(player.getUniqueId(), getPlayerColorData(player.getUniqueId())[0], f[0], f[1], f[2]);
    }

    /**
     * Same as toggleBold for index 1.
     */
    public void toggleItalic(Player player) {
        boolean[] f = playerFormats.getOrDefault(player.getUniqueId(), new boolean[]{false, false, false});
        f[1] = !f[1];
        playerFormats.put(player.getUniqueId(), f);
        plugin.getDatabaseManager().setPlayerColor(player.getUniqueId(), getPlayerColorData(player.getUniqueId())[0], f[0], f[1], f[2]);
    }

    /**
     * Same as toggleBold for index 2.
     */
    public void toggleUnderline(Player player) {
        boolean[] f = playerFormats.getOrDefault(player.getUniqueId(), new boolean[]{false, false, false});
        f[2] = !f[2];
        playerFormats.put(player.getUniqueId(), f);
        plugin.getDatabaseManager().setPlayerColor(player.getUniqueId(), getPlayerColorData(player.getUniqueId())[0], f[0], f[1], f[2]);
    }

    /**
     * Sets the configured default color with every format off, in the cache and the database.
     */
    public void resetColor(Player player) {
        String defaultColor = plugin.getConfigManager().getChatColorConfig().getString("default-color", "&f");
        playerColors.put(player.getUniqueId(), defaultColor);
        playerFormats.put(player.getUniqueId(), new boolean[]{false, false, false});
        plugin.getDatabaseManager().setPlayerColor(player.getUniqueId(), defaultColor, false, false, false);
    }

    /**
     * Returns four strings: the color, then bold, italic and underline as "true" or "false";
     * uncached players get the default color and all "false".
     */
    public String[] getPlayerColorData(UUID uuid) {
        String color = playerColors.getOrDefault(uuid, plugin.getConfigManager().getChatColorConfig().getString("default-color", "&f"));
        boolean[] f = playerFormats.getOrDefault(uuid, new boolean[]{false, false, false});
        return new String[]{color, String.valueOf(f[0]), String.valueOf(f[1]), String.valueOf(f[2])};
    }

    /**
     * Fills the cache only; nothing is written to the database.
     */
    public void loadPlayerData(UUID uuid, String color, boolean bold, boolean italic, boolean underline) {
        playerColors.put(uuid, color);
        playerFormats.put(uuid, new boolean[]{bold, italic, underline});
    }

    /**
     * Removes color, formats and remembered page, so later calls for this UUID see defaults.
     */
    public void cleanup(UUID uuid) {
        playerColors.remove(uuid);
        playerFormats.remove(uuid);
        playerPages.remove(uuid);
    }

    public int getCurrentPage(UUID uuid) {
        return playerPages.getOrDefault(uuid, 0);
    }

    public List<Integer> getColorSlots() {
        List<Integer> slots = plugin.getConfigManager().getChatColorConfig().getIntegerList("gui.color-slots");
        if (slots.isEmpty()) slots = Arrays.asList(10,11,12,13,14,15,16,19,20,21,22,23,24,25,28,29,30,31,32,33,34);
        return slots;
    }

    /**
     * Plain text of the configured title with color codes removed, falling back to "Chat Color".
     */
    public String getGuiTitle() {
        return ColorUtils.stripColors(ColorUtils.colorize(plugin.getConfigManager().getChatColorConfig().getString("gui.title", "Chat Color")));
    }
}
