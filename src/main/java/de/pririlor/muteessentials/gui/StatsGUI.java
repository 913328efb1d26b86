/*
 * Builds a 45-slot chest menu showing a target player's statistics and opens it for the viewer.
 * Block totals are sums of per-material statistics over two material lists built once at class
 * load. The inventory is tagged through a MenuHolder with the id "stats". The click and drag
 * listeners cancel any interaction while such a menu is the top inventory, so its items cannot be
 * moved.
 */
package de.pririlor.muteessentials.gui;

import de.pririlor.muteessentials.MuteEssentials;
import de.pririlor.muteessentials.utils.MenuHolder;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Statistic;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class StatsGUI implements Listener {

    private static final String MENU_ID = "stats";

    // Computed once, so a stats view doesn't iterate every Material.
    private static final List<Material> MINEABLE = collect(false);
    private static final List<Material> PLACEABLE = collect(true);

    /**
     * Collects every non-legacy block material. When requireItem is true, it keeps only blocks
     * that also exist as items, and it returns an unmodifiable copy.
     */
    private static List<Material> collect(boolean requireItem) {
        List<Material> out = new ArrayList<>();
        for (Material mat : Material.values())
            if (!mat.isLegacy() && mat.isBlock() && (!requireItem || mat.isItem()))
                out.add(mat);
        return List.copyOf(out);
    }

    private final MuteEssentials plugin;

    public StatsGUI(MuteEssentials plugin) {
        this.plugin = plugin;
    }

    public void open(Player viewer, Player target) {
        // The title prefix is resolved for the viewer, and the target's name is appended as is.
        String title = plugin.getMessages().get("GUI.StatsTitle", viewer) + target.getName();
        Inventory gui = menu(45, title);
        border(gui);

        // Player head in center top
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta hm = (SkullMeta) head.getItemMeta();
        hm.setOwningPlayer(target);
        hm.setDisplayName(msg("GUI.StatsPlayerName").replace("%NAME%", target.getName()));
        head.setItemMeta(hm);
        // Slot 4 is the middle of the top row. Placing the head after border() replaces the glass
        // pane there.
        gui.setItem(4, head);

        // Gather statistics
        int kills = target.getStatistic(Statistic.PLAYER_KILLS);
        int deaths = target.getStatistic(Statistic.DEATHS);
        int mobKills = target.getStatistic(Statistic.MOB_KILLS);
        // The PLAY_ONE_MINUTE statistic counts ticks, which formatPlaytime converts at 20 per
        // second.
        int playtimeTicks = target.getStatistic(Statistic.PLAY_ONE_MINUTE);

        // Calculate blocks mined
        int blocksMinedTotal = 0;
        for (Material mat : MINEABLE) {
            try {
                // Materials this statistic rejects throw IllegalArgumentException. They are
                // skipped, so the total covers only the materials it accepts.
                blocksMinedTotal += target.getStatistic(Statistic.MINE_BLOCK, mat);
            } catch (IllegalArgumentException ignored) {
            }
        }

        // Calculate blocks placed
        int blocksPlacedTotal = 0;
        for (Material mat : PLACEABLE) {
            try {
                // Placed blocks are counted as USE_ITEM uses of each block material that is also
                // an item.
                blocksPlacedTotal += target.getStatistic(Statistic.USE_ITEM, mat);
            } catch (IllegalArgumentException ignored) {
            }
        }

        // Stats items
        gui.setItem(20, item(Material.DIAMOND_SWORD, msg("GUI.StatsKills"),
                msg("GUI.StatsKillsLore").replace("%VALUE%", String.valueOf(kills))));

        gui.setItem(21, item(Material.SKELETON_SKULL, msg("GUI.StatsDeaths"),
                msg("GUI.StatsDeathsLore").replace("%VALUE%", String.valueOf(deaths))));

        gui.setItem(22, item(Material.DIAMOND_PICKAXE, msg("GUI.StatsMined"),
                msg("GUI.StatsMinedLore").replace("%VALUE%", formatNumber(blocksMinedTotal))));

        gui.setItem(23, item(Material.GRASS_BLOCK, msg("GUI.StatsPlaced"),
                msg("GUI.StatsPlacedLore").replace("%VALUE%", formatNumber(blocksPlacedTotal))));

        gui.setItem(24, item(Material.CLOCK, msg("GUI.StatsPlaytime"),
                msg("GUI.StatsPlaytimeLore").replace("%VALUE%", formatPlaytime(playtimeTicks))));

        // Additional stats
        gui.setItem(30, item(Material.IRON_SWORD, msg("GUI.StatsMobKills"),
                msg("GUI.StatsMobKillsLore").replace("%VALUE%", String.valueOf(mobKills))));

        // With 7 kills and 3 deaths, 2.333… becomes 233 after scaling and rounding, giving 2.33.
        // With zero deaths the ratio is just the kill count, so 5 kills shows 5.0.
        double kd = deaths > 0 ? Math.round((double) kills / deaths * 100.0) / 100.0 : kills;
        gui.setItem(32, item(Material.GOLDEN_APPLE, msg("GUI.StatsKD"),
                msg("GUI.StatsKDLore").replace("%VALUE%", String.valueOf(kd))));

        viewer.openInventory(gui);
    }

    // create a menu inventory and attach it to its holder in a single step
    private Inventory menu(int size, String title) {
        // The holder must exist before createInventory can take it, and it only learns its
        // inventory afterwards through attach.
        MenuHolder holder = new MenuHolder(MENU_ID);
        Inventory inventory = Bukkit.createInventory(holder, size, title);
        holder.attach(inventory);
        return inventory;
    }

    @EventHandler
    public void onClick(InventoryClickEvent e) {
        // Testing the top inventory means clicks in the viewer's own inventory are also cancelled
        // while this menu is open.
        if (MenuHolder.isMenu(e.getView().getTopInventory(), MENU_ID))
            e.setCancelled(true);
    }

    @EventHandler
    public void onDrag(InventoryDragEvent e) {
        if (MenuHolder.isMenu(e.getView().getTopInventory(), MENU_ID))
            e.setCancelled(true);
    }

    private String formatPlaytime(int ticks) {
        // Integer division drops leftover ticks and seconds. For example, 1,800,000 ticks → 90,000
        // s → "1d 1h 0m".
        long totalSeconds = ticks / 20;
        long days = totalSeconds / 86400;
        long hours = (totalSeconds % 86400) / 3600;
        long minutes = (totalSeconds % 3600) / 60;

        if (days > 0) {
            return days + "d " + hours + "h " + minutes + "m";
        } else if (hours > 0) {
            return hours + "h " + minutes + "m";
        }
        return minutes + "m";
    }

    private String formatNumber(int num) {
        // For example, 1,234,567 → "1.2M" and 1,500 → "1.5K", while values below 1000 are shown
        // unchanged. 999,950 shows as "1000.0K".
        if (num >= 1000000) {
            return String.format("%.1fM", num / 1000000.0);
        } else if (num >= 1000) {
            return String.format("%.1fK", num / 1000.0);
        }
        return String.valueOf(num);
    }

    private String msg(String key) {
        // Unlike the title lookup, this passes no player to the message lookup.
        return plugin.getMessages().get(key);
    }

    private ItemStack item(Material m, String name, String... lore) {
        ItemStack i = new ItemStack(m);
        ItemMeta meta = i.getItemMeta();
        meta.setDisplayName(name);
        // Calls without lore leave the item's lore unset.
        if (lore.length > 0)
            meta.setLore(List.of(lore));
        i.setItemMeta(meta);
        return i;
    }

    private void border(Inventory gui) {
        // The frame covers the top row (0–8), the bottom row (36–44), and the first and last
        // columns of rows 1–3 (9, 17, 18, 26, 27, 35).
        ItemStack p = item(Material.BLACK_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < 9; i++)
            gui.setItem(i, p);
        for (int i = 36; i < 45; i++)
            gui.setItem(i, p);
        for (int row = 1; row < 4; row++) {
            gui.setItem(row * 9, p);
            gui.setItem(row * 9 + 8, p);
        }
    }
}
