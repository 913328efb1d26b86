/*
 * Builds the admin chest-inventory menus for ranks, online players, bans, mutes, feature toggles,
 * punishment templates, a colour picker, nick history and live inventory or ender chest editing,
 * and reacts to clicks, closes and chat replies in them. Each menu is tagged through MenuHolder
 * with one id, and onClick routes a click by comparing the view title with localized title
 * prefixes, then opens the next menu a tick later through later(). Per-viewer maps carry state
 * between steps: open methods record pages, colour purposes and invsee targets with snapshots, and
 * prompt buttons record a pending action. onChat consumes the pending action and hands it to
 * processInput on the main thread, while onClose writes changed invsee or ender chest slots back
 * to the target.
 */
package de.pririlor.muteessentials.gui;

import de.pririlor.muteessentials.MuteEssentials;
import de.pririlor.muteessentials.utils.MenuHolder;
import de.pririlor.muteessentials.utils.PrefixManager;
import de.pririlor.muteessentials.utils.ScoreboardManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

// Admin GUI with five main sections: ranks, players (with nick history), bans,
// mutes and settings, plus invsee/enderchest/template/color-picker menus.
// Every chat-input prompt is cancelled and applied back on the main thread.
public class AdminGUI implements Listener {
    /**
     * Tag given to every MenuHolder created in menu(); onClick and onClose return early for any
     * inventory whose holder does not carry it, so the title comparisons below only ever run on
     * menus built here.
     */
    private static final String MENU_ID = "admin";
    private final MuteEssentials plugin;
    /**
     * Viewer UUID to target UUID for an open inventory view; set by openInvSee and removed in
     * onClose, which uses it to find the live target again.
     */
    private final Map<UUID, UUID> invseeTargets = new HashMap<>();
    /**
     * Same pairing for ender chest views, filled by openEnderChest and removed by onClose.
     */
    private final Map<UUID, UUID> enderchestTargets = new HashMap<>();
    /**
     * Per-viewer copy of all 54 GUI slots taken right after openInvSee filled them; onClose
     * compares against it to find what the viewer changed.
     */
    private final Map<UUID, ItemStack[]> invseeSnapshots = new HashMap<>();
    /**
     * Per-viewer copy of the 36 ender chest GUI slots, used the same way as the invsee snapshots.
     */
    private final Map<UUID, ItemStack[]> enderchestSnapshots = new HashMap<>();
    /**
     * Last page index shown to each viewer in the player list, stored after clamping; the prev and
     * next arrows add or subtract one from it and openPlayers clamps again, so a stale value
     * cannot open an out-of-range page.
     */
    private final Map<UUID, Integer> playerPages = new HashMap<>();
    // Two-step inventory input: clicking a prompt button puts the viewer in pendingInput[uuid]
    // ("action:context"). Their next chat message is cancelled, parsed and applied.
    private final Map<UUID, String> pendingInput = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Purpose of the colour picker each viewer has open, "create:<key>" or "edit:<key>"; set by
     * openColorPicker and removed when a swatch or the back arrow is clicked.
     */
    private final Map<UUID, String> colorPurpose = new HashMap<>();

    // Wool material per palette entry, same order as COLOR_CODES.
    private static final Material[] COLOR_WOOLS = {
        Material.BLACK_WOOL, Material.BLUE_TERRACOTTA, Material.GREEN_WOOL, Material.CYAN_WOOL,
        Material.RED_TERRACOTTA, Material.PURPLE_WOOL, Material.ORANGE_WOOL, Material.LIGHT_GRAY_WOOL,
        Material.GRAY_WOOL, Material.BLUE_WOOL, Material.LIME_WOOL, Material.LIGHT_BLUE_WOOL,
        Material.RED_WOOL, Material.MAGENTA_WOOL, Material.YELLOW_WOOL, Material.WHITE_WOOL
    };
    /**
     * Index i here pairs with COLOR_WOOLS[i] and COLOR_KEYS[i]. The picker click searches
     * COLOR_WOOLS for the clicked material and stops at the first hit, so the sixteen materials
     * must stay distinct; that is why dark blue and dark red use terracotta, leaving BLUE_WOOL and
     * RED_WOOL for '9' and 'c'. Example: clicking RED_TERRACOTTA finds index 4 and applies code
     * '4'.
     */
    private static final char[] COLOR_CODES = {
        '0', '1', '2', '3', '4', '5', '6', '7',
        '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };

    /**
     * The plugin reference is the only source for config, the data file, messages, managers and
     * the scheduler used throughout.
     */
    public AdminGUI(MuteEssentials plugin) {
        this.plugin = plugin;
    }

    // ── MAIN MENU ──
    //
    // Central Admin entry point listing the top-level GUI sections
    // (Ranks, Players, Bans, Mutes, Settings) plus a version compass.
    public void openMain(Player p) {
        // Five rows; titles use the viewer's language because onClick compares titles per viewer,
        // while item texts come from msg(key) without a player.
        Inventory gui = menu(45, msg("GUI.AdminMain", p));
        border(gui, 45, Material.BLACK_STAINED_GLASS_PANE);
        FileConfiguration data = plugin.getDataManager().getData();
        // Ban and mute counts are the number of top-level keys under each data section, 0 when the
        // section is missing; they are read once, so the numbers stay as they were while the menu
        // is open.
        int bans = countKeys(data, "BannedPlayers");
        int mutes = countKeys(data, "MutedPlayers");
        // Main-menu clicks are routed by material alone, not slot, so gold ingot, player head,
        // redstone, barrier and paper must each appear only once here; the border panes and the
        // version compass match no branch and do nothing.
        gui.setItem(11, item(Material.GOLD_INGOT, msg("GUI.AdminRanksItem"), msg("GUI.AdminRanksLore")));
        gui.setItem(13, item(Material.PLAYER_HEAD, msg("GUI.AdminPlayersItem").replace("%COUNT%", String.valueOf(Bukkit.getOnlinePlayers().size())), msg("GUI.AdminPlayersLore")));
        gui.setItem(15, item(Material.REDSTONE, msg("GUI.AdminSettingsItem"), msg("GUI.AdminSettingsLore")));
        gui.setItem(29, item(Material.BARRIER, msg("GUI.AdminBansItem").replace("%COUNT%", String.valueOf(bans)), msg("GUI.AdminBansLore")));
        gui.setItem(33, item(Material.PAPER, msg("GUI.AdminMutesItem").replace("%COUNT%", String.valueOf(mutes)), msg("GUI.AdminMutesLore")));
        gui.setItem(31, item(Material.COMPASS, msg("GUI.AdminVersion").replace("%VERSION%", plugin.getDescription().getVersion())));
        p.openInventory(gui);
    }

    // ── RANK LIST ──
    //
    // Lists every configured rank sorted by priority descending. Each entry
    // shows the rank color as wool, the priority, and the count of online
    // players holding it.
    public void openRanks(Player p) {
        // Ranks live under PrefixSystem.Ranks in config.yml, each key holding permission, prefix
        // and priority values.
        FileConfiguration config = plugin.getConfig();
        ConfigurationSection sec = config.getConfigurationSection("PrefixSystem.Ranks");
        // Inventory size scales with rank count: 27 (≤7), 36 (≤14), 45 (≤21), 54 (≥22).
        int rankCount = sec == null ? 0 : sec.getKeys(false).size();
        // Example: 9 ranks give 36 slots and 14 interior positions; with no section rankCount is 0
        // and the smallest 27-slot menu is used.
        int size = pickInventorySize(rankCount);
        Inventory gui = menu(size, msg("GUI.AdminRanks", p));
        border(gui, size, Material.GRAY_STAINED_GLASS_PANE);
        // Without a Ranks section the menu still offers the create emerald and the back arrow so a
        // first rank can be added; slot size - 9 is the bottom-left corner and size - 5 the bottom
        // centre, which onClick recomputes from the open view's size.
        if (sec == null) {
            gui.setItem(size - 9, item(Material.EMERALD, msg("GUI.AdminRankCreate"), msg("GUI.AdminRankCreateLore")));
            gui.setItem(size - 5, item(Material.ARROW, msg("GUI.Back")));
            p.openInventory(gui); return;
        }
        // Sort by priority descending (highest first); ranks sharing a priority are all listed.
        List<String> sorted = new ArrayList<>(sec.getKeys(false));
        // List.sort is stable, so ranks with equal priority keep the order getKeys returned them
        // in; a missing priority sorts as 0.
        sorted.sort(Comparator.comparingInt((String k) -> config.getInt("PrefixSystem.Ranks." + k + ".priority", 0)).reversed());
        int[] slots = innerSlots(size);
        int i = 0;
        for (String k : sorted) {
            // Ranks past the last interior slot are not shown; 54 slots hold at most 28.
            if (i >= slots.length) break;
            int priority = config.getInt("PrefixSystem.Ranks." + k + ".priority", 0);
            String perm = config.getString("PrefixSystem.Ranks." + k + ".permission", "");
            // Colour codes are stored with '&' in config and shown with '§'; findRank later
            // rebuilds the same "prefix KEY" text to turn a click back into a rank key, so the
            // name format here and there must match.
            String display = config.getString("PrefixSystem.Ranks." + k + ".prefix", "").replace("&", "§");
            // For the key "default" the count also includes every player whose real rank has an
            // empty permission, see getOnlineWithRank.
            int count = getOnlineWithRank(k, perm).size();
            // Wool block color reflects the rank's prefix color so the list shows
            // at a glance which color each rank uses.
            gui.setItem(slots[i], item(woolForRankColor(display), display + " " + k.toUpperCase(), msg("GUI.AdminPriority").replace("%VALUE%", String.valueOf(priority)), msg("GUI.AdminOnline").replace("%COUNT%", String.valueOf(count)), "", msg("GUI.AdminClickOpen")));
            i++;
        }
        gui.setItem(size - 9, item(Material.EMERALD, msg("GUI.AdminRankCreate"), msg("GUI.AdminRankCreateLore")));
        gui.setItem(size - 5, item(Material.ARROW, msg("GUI.Back")));
        p.openInventory(gui);
    }

    // Picks the smallest inventory size whose interior rows can hold the given number of items.
    private int pickInventorySize(int items) {
        // Thresholds equal the interior capacity of each size: 7 per row between the side borders,
        // over 1 to 4 inner rows.
        if (items <= 7) return 27;
        if (items <= 14) return 36;
        if (items <= 21) return 45;
        return 54;
    }

    // Returns the interior slot indices for a given inventory size (border excluded).
    private int[] innerSlots(int size) {
        // Each array is columns 1 to 7 of every row between the top and bottom border rows, so its
        // length (7, 14, 21, 28) matches the threshold pickInventorySize used for that size; any
        // other size falls back to the 54-slot layout.
        switch (size) {
            case 27: return new int[]{10, 11, 12, 13, 14, 15, 16};
            case 36: return new int[]{10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25};
            case 45: return new int[]{10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34};
            default: return new int[]{10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34, 37, 38, 39, 40, 41, 42, 43};
        }
    }

    // ── RANK DETAIL MENU ──
    //
    // Drill-in panel for a single rank: lists online members, surfaces prefix
    // / permission / priority as quick-edit buttons that put the admin into a
    // pendingInput state, and offers a color picker for the rank color.
    public void openRankDetail(Player p, String rankKey) {
        // The key is appended in upper case; onClick recovers it by stripping the prefix and
        // lower-casing, which returns the stored key only when it is lowercase, as the create flow
        // enforces.
        Inventory gui = menu(54, msg("GUI.AdminRankPrefix", p) + rankKey.toUpperCase());
        border(gui, 54, Material.GRAY_STAINED_GLASS_PANE);
        FileConfiguration config = plugin.getConfig();
        String perm = config.getString("PrefixSystem.Ranks." + rankKey + ".permission", "");
        String prefix = config.getString("PrefixSystem.Ranks." + rankKey + ".prefix", "").replace("&", "§");
        int priority = config.getInt("PrefixSystem.Ranks." + rankKey + ".priority", 0);
        // Members are matched by the rank's permission string against each player's real rank; at
        // most 21 heads fit the three inner rows.
        List<Player> members = getOnlineWithRank(rankKey, perm);
        int[] slots = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34};
        int i = 0;
        for (Player m : members) {
            if (i >= slots.length) break;
            gui.setItem(slots[i], playerHead(m));
            i++;
        }
        // Slot 22 is the centre of the inner area; the pane has no click branch.
        if (members.isEmpty()) gui.setItem(22, item(Material.LIGHT_GRAY_STAINED_GLASS_PANE, msg("GUI.AdminNoPlayersOnline")));
        // Bottom row
        gui.setItem(45, item(Material.NAME_TAG, msg("GUI.AdminRankEditPrefix"), msg("GUI.AdminRankCurrentPrefix").replace("%VALUE%", prefix), "", msg("GUI.AdminRankClickEdit")));
        // onClick matches each bottom-row button by both material and slot (45 to 48, back at 49,
        // delete at 53), so moving one here needs the matching check there moved too.
        gui.setItem(46, item(Material.EXPERIENCE_BOTTLE, msg("GUI.AdminRankEditPriority"), msg("GUI.AdminRankCurrent").replace("%VALUE%", String.valueOf(priority)), "", msg("GUI.AdminRankClickEdit")));
        gui.setItem(47, item(Material.BOOK, msg("GUI.AdminRankEditPermission"), msg("GUI.AdminRankCurrent").replace("%VALUE%", perm.isEmpty() ? "-" : perm), "", msg("GUI.AdminRankClickEdit")));
        gui.setItem(48, item(Material.WHITE_WOOL, msg("GUI.AdminRankEditColor"), msg("GUI.AdminRankEditColorLore")));
        gui.setItem(49, item(Material.ARROW, msg("GUI.Back")));
        // Delete on the far right; not offered for `default`
        if (!rankKey.equalsIgnoreCase("default"))
            gui.setItem(53, item(Material.BARRIER, msg("GUI.AdminRankDelete"), msg("GUI.AdminRankClickDelete")));
        // The colour wool opens the picker with purpose "edit:<key>"; the other three buttons
        // start chat prompts.
        p.openInventory(gui);
    }

    // ── PLAYER LIST ──
    //
    // Paginates online players 21 per page to fit the fixed interior slot
    // array. Click a head to drill into the per-player menu.
    public void openPlayers(Player p) { openPlayers(p, 0); }

    /**
     * Builds one page of online-player heads and records the clamped page for the arrow buttons.
     */
    public void openPlayers(Player p, int page) {
        Inventory gui = menu(54, msg("GUI.AdminPlayers", p));
        border(gui, 54, Material.LIGHT_BLUE_STAINED_GLASS_PANE);
        int[] slots = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34};
        List<Player> all = new ArrayList<>(Bukkit.getOnlinePlayers());
        int perPage = slots.length;
        // Example: 45 players online, 21 per page gives ceil(45/21) = 3 pages; a request for page
        // 5 is clamped to index 2, start = 42 and end = 45, filling slots 10, 11 and 12. With
        // nobody online totalPages is still 1 and the loop draws nothing.
        int totalPages = Math.max(1, (int) Math.ceil((double) all.size() / perPage));
        if (page >= totalPages) page = totalPages - 1;
        if (page < 0) page = 0;
        playerPages.put(p.getUniqueId(), page);
        int start = page * perPage;
        int end = Math.min(start + perPage, all.size());
        // The list is rebuilt from the current online players on every call, so players joining or
        // leaving between page flips shift who appears on which page.
        for (int i = start; i < end; i++) gui.setItem(slots[i - start], playerHead(all.get(i)));
        // Page indicator and arrows only appear when there is more than one page; the arrows sit
        // at 48 and 50, which onClick checks by slot to tell them apart from back at 45.
        if (totalPages > 1) {
            gui.setItem(49, item(Material.PAPER, msg("GUI.PageIndicator").replace("%PAGE%", String.valueOf(page + 1)).replace("%TOTAL%", String.valueOf(totalPages))));
            if (page > 0) gui.setItem(48, item(Material.ARROW, msg("GUI.PrevPage")));
            if (page < totalPages - 1) gui.setItem(50, item(Material.ARROW, msg("GUI.NextPage")));
        }
        gui.setItem(45, item(Material.ARROW, msg("GUI.Back")));
        p.openInventory(gui);
    }

    // ── PLAYER MANAGEMENT ──
    //
    // Full per-player action panel: head info row, ban/warn/kick/mute
    // buttons, vanish/invsee/enderchest/nick-history buttons, and a rank
    // picker whose clicks are handled in onClick.
    public void openPlayerManage(Player viewer, Player target) {
        // The title ends with the target's name; every click in this menu resolves the target
        // again with Bukkit.getPlayer on that name.
        Inventory gui = menu(54, msg("GUI.AdminPlayerPrefix", viewer) + target.getName());
        border(gui, 54, Material.GRAY_STAINED_GLASS_PANE);
        // The real rank is used both for the head lore and for marking which rank button is the
        // current one, by permission string.
        PrefixManager.RankData rank = plugin.getPrefixManager().getRealRank(target);
        String client = plugin.getClientDetector().getClientName(target.getUniqueId());
        boolean vanished = plugin.isVanished(target.getUniqueId());
        // Head
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        // A PLAYER_HEAD stack carries SkullMeta, so the cast holds; setting the owner lets
        // getTargetFromHead-style lookups and the skin work.
        SkullMeta hm = (SkullMeta) head.getItemMeta();
        hm.setOwningPlayer(target);
        hm.setDisplayName(msg("GUI.AdminPlayerName").replace("%NAME%", target.getName()));
        List<String> headLore = new ArrayList<>();
        headLore.add(msg("GUI.AdminPlayerRank").replace("%RANK%", rank.prefix.replace("&", "§")));
        String nick = plugin.getNickname(target);
        // The nick line appears only when getNickname returns a value; colour codes are converted
        // for display.
        if (nick != null) headLore.add(msg("GUI.AdminPlayerNick").replace("%NICK%", nick.replace("&", "§")));
        headLore.add(msg("GUI.AdminPlayerClient").replace("%CLIENT%", client));
        headLore.add(msg("GUI.AdminPlayerPing").replace("%PING%", String.valueOf(target.getPing())));
        headLore.add(vanished ? msg("GUI.AdminPlayerVanishActive") : msg("GUI.AdminPlayerVanishInactive"));
        // Head at slot 4 sits in the top border row and has no click branch.
        hm.setLore(headLore); head.setItemMeta(hm); gui.setItem(4, head);
        // Nick-history button, always visible. Lore shows either the current nick
        // or a "no nick" notice when the player currently has none. Clicking opens
        // the historical view of every nick set on this player.
        gui.setItem(25, item(Material.NAME_TAG, msg("GUI.AdminNickHistoryBtn"),
            nick != null ? msg("GUI.AdminNickHistoryLoreActive").replace("%NICK%", nick.replace("&", "§")) : msg("GUI.AdminNickHistoryLoreNone"),
            msg("GUI.AdminNickHistoryLoreOpen")));
        // Aktionen
        gui.setItem(10, item(Material.RED_WOOL, msg("GUI.AdminBanBtn"), msg("GUI.AdminBanLore")));
        // Action buttons at 10, 11, 12 and 14 are matched in onClick by material plus slot, which
        // keeps them apart from rank buttons that may use the same wool colours in rows four and
        // five.
        gui.setItem(11, item(Material.MAGENTA_WOOL, msg("GUI.AdminWarnBtn"), msg("GUI.AdminWarnLore")));
        gui.setItem(12, item(Material.ORANGE_WOOL, msg("GUI.AdminKickBtn"), msg("GUI.AdminKickLore")));
        gui.setItem(14, item(Material.YELLOW_WOOL, msg("GUI.AdminMuteBtn"), msg("GUI.AdminMuteLore")));
        // Lime means vanished, gray not; the click branch accepts either material at slot 16 and
        // reopens the menu, so the colour reflects the state after the toggle.
        gui.setItem(16, item(vanished ? Material.LIME_WOOL : Material.GRAY_WOOL,
            vanished ? msg("GUI.AdminVanishOn") : msg("GUI.AdminVanishOff"), msg("GUI.AdminClickToggle")));
        // Inventory/Info
        gui.setItem(19, item(Material.CHEST, msg("GUI.AdminInventory"), msg("GUI.AdminInventoryLore")));
        gui.setItem(21, item(Material.ENDER_CHEST, msg("GUI.AdminEnderChest"), msg("GUI.AdminEnderChestLore")));
        // Shows the target's IP address and protocol version; clicking it falls through to the
        // rank lookup, which matches nothing.
        gui.setItem(23, item(Material.EXPERIENCE_BOTTLE, msg("GUI.AdminInfo"),
            msg("GUI.AdminInfoIP").replace("%IP%", target.getAddress().getAddress().getHostAddress()),
            msg("GUI.AdminInfoProtocol").replace("%PROTOCOL%", String.valueOf(target.getProtocolVersion()))));
        // Ränge
        FileConfiguration config = plugin.getConfig();
        ConfigurationSection ranks = config.getConfigurationSection("PrefixSystem.Ranks");
        // Rank buttons are only built when the Ranks section exists; with none the lower rows stay
        // empty.
        if (ranks != null) {
            // Sort rank buttons descending by priority, mirroring the rank list above.
            List<String> sorted = new ArrayList<>();
            for (String k : ranks.getKeys(false)) {
                String rankPerm = config.getString("PrefixSystem.Ranks." + k + ".permission", "");
                // Ranks with an empty permission get no button, because assigning a rank here
                // works by setting that permission.
                if (rankPerm.isEmpty()) continue;
                sorted.add(k);
            }
            sorted.sort(Comparator.comparingInt((String k) -> config.getInt("PrefixSystem.Ranks." + k + ".priority", 0)).reversed());
            // Fourteen slots across rows four and five; further ranks are not shown.
            int[] rSlots = {28, 29, 30, 31, 32, 33, 34, 37, 38, 39, 40, 41, 42, 43};
            int i = 0;
            for (String k : sorted) {
                if (i >= rSlots.length) break;
                String display = config.getString("PrefixSystem.Ranks." + k + ".prefix", "").replace("&", "§");
                String perm = config.getString("PrefixSystem.Ranks." + k + ".permission", "");
                // The button for the rank whose permission equals the target's real rank
                // permission is labelled as current instead of clickable.
                boolean current = perm.equals(rank.permission);
                // Wool color = rank's prefix code, so the rank button shows its own color.
                Material wool = woolForPrefix(config.getString("PrefixSystem.Ranks." + k + ".prefix", ""));
                // Display name follows the same "prefix KEY" format as openRanks, which findRank
                // relies on when the button is clicked.
                gui.setItem(rSlots[i], item(wool, display + " " + k.toUpperCase(), current ? msg("GUI.AdminCurrentRank") : msg("GUI.AdminClickSet")));
                i++;
            }
        }
        gui.setItem(45, item(Material.ARROW, msg("GUI.Back")));
        viewer.openInventory(gui);
    }

    // ── NICK HISTORY GUI ──
    //
    // Shows every nick the target has worn, newest first, with the time it was
    // set, the rank recorded at that moment and how long the nick lasted.
    // Reset events (empty nick string) are shown as their own barrier entries.
    public void openNickHistory(Player viewer, Player target) {
        // View-only list; onClick handles only the back arrow here.
        Inventory gui = menu(54, msg("GUI.AdminNickHistoryPrefix", viewer) + target.getName());
        border(gui, 54, Material.GRAY_STAINED_GLASS_PANE);
        String current = plugin.getNickname(target);
        gui.setItem(4, item(Material.PLAYER_HEAD, msg("GUI.AdminNickHistoryCurrent").replace("%NAME%", target.getName()),
            current != null ? msg("GUI.AdminNickHistoryCurrentNick").replace("%NICK%", current.replace("&", "§")) : msg("GUI.AdminNickHistoryCurrentNone")));
        // Raw lines as stored by the plugin, read from oldest to newest.
        List<String> raw = plugin.getNickHistory(target.getUniqueId());
        List<NickEntry> entries = new ArrayList<>();
        for (String line : raw) {
            NickEntry parsed = parseNickEntry(line);
            // Lines that fail to parse are dropped, so a corrupt entry shortens the list but does
            // not stop the menu.
            if (parsed != null) entries.add(parsed);
        }
        int[] slots = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34, 37, 38, 39, 40, 41, 42, 43};
        // Shown only when no line parsed; the placeholder pane has no click branch.
        if (entries.isEmpty()) gui.setItem(22, item(Material.LIGHT_GRAY_STAINED_GLASS_PANE, msg("GUI.AdminNickHistoryEmpty")));
        // Walk the chronological log backwards; each nick lasts until the next entry was recorded.
        int slot = 0;
        // slot and i move together: slot counts up from the first interior position while i walks
        // from the newest entry down, so at most 28 of the newest entries appear.
        for (int i = entries.size() - 1; i >= 0 && slot < slots.length; i--, slot++) {
            NickEntry e = entries.get(i);
            boolean reset = e.nick.isEmpty();
            // Each entry ends when the next newer one was recorded; the newest has no successor
            // and gets -1. Example: entries at 1,000,000 ms and 4,600,000 ms, the older shows
            // until 4,600,000 and a duration of (4,600,000 - 1,000,000) / 1000 = 3600 seconds.
            long until = i + 1 < entries.size() ? entries.get(i + 1).when : -1L;
            List<String> lore = new ArrayList<>();
            lore.add(msg("GUI.AdminNickHistoryFrom").replace("%TIME%", NICK_TIME_FMT.format(new Date(e.when))));
            if (!reset) {
                // Only the newest entry has until = -1, so only it is shown as still active, its
                // duration measured up to now.
                if (until > 0L) {
                    lore.add(msg("GUI.AdminNickHistoryUntil").replace("%TIME%", NICK_TIME_FMT.format(new Date(until))));
                    lore.add(msg("GUI.AdminNickHistoryDuration").replace("%DURATION%", plugin.getMessages().formatDuration((until - e.when) / 1000L, viewer)));
                } else {
                    lore.add(msg("GUI.AdminNickHistoryStillActive"));
                    lore.add(msg("GUI.AdminNickHistoryDuration").replace("%DURATION%", plugin.getMessages().formatDuration((System.currentTimeMillis() - e.when) / 1000L, viewer)));
                }
                // Legacy entries carry no rank and show the "none" text.
                lore.add(msg("GUI.AdminNickHistoryRank").replace("%RANK%", e.rank.isEmpty() ? msg("GUI.AdminNickHistoryRankNone") : e.rank));
            }
            // Reset entries get a barrier and no lore beyond the start time, since they have no
            // nick, rank or duration.
            gui.setItem(slots[slot], item(reset ? Material.BARRIER : Material.NAME_TAG,
                reset ? msg("GUI.AdminNickHistoryReset") : msg("GUI.AdminNickHistoryEntry").replace("%NICK%", e.nick.replace("&", "§")),
                lore.toArray(new String[0])));
        }
        // The back arrow returns to the player menu only while the target is online.
        gui.setItem(45, item(Material.ARROW, msg("GUI.Back")));
        viewer.openInventory(gui);
    }

    /**
     * Immutable parsed history line: when is epoch milliseconds, rank is the rank recorded at that
     * time (empty for legacy lines), nick is the raw nick with '&' codes, empty for a reset.
     */
    private static final class NickEntry {
        final long when;
        final String rank;
        final String nick;
        NickEntry(long when, String rank, String nick) { this.when = when; this.rank = rank; this.nick = nick; }
    }

    /**
     * Parses one history line of either format, returning null when it cannot be read.
     */
    private NickEntry parseNickEntry(String line) {
        try {
            if (line.startsWith("v2;")) {
                // The limit of 4 keeps any ';' inside the nick in the last part. Example:
                // "v2;123;vip;&aBob;x" gives when 123, rank "vip" and nick "&aBob;x"; a v2 line
                // with fewer than four parts is skipped.
                String[] parts = line.split(";", 4);
                if (parts.length < 4) return null;
                return new NickEntry(Long.parseLong(parts[1]), parts[2], parts[3]);
            }
            // Legacy "<ts>;<nick>"  no rank info recorded
            int sep = line.indexOf(';');
            if (sep < 0) return null;
            // Legacy lines split at the first ';' only; "123;" gives an empty nick, which
            // openNickHistory shows as a reset.
            return new NickEntry(Long.parseLong(line.substring(0, sep)), "", line.substring(sep + 1));
        } catch (NumberFormatException ignored) {
            // Any non-numeric timestamp ends up here and the entry is dropped.
            return null; // skip corrupt entries
        }
    }

    // Timestamp format for the nick history lore.
    private static final SimpleDateFormat NICK_TIME_FMT = new SimpleDateFormat("dd.MM.yyyy HH:mm");

    // Slots for template entries (prev/page/next at 45/49/53, back at 47, custom at 51).
    private static final int[] TEMPLATE_SLOTS = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34};
    /**
     * Clamped template page per viewer, shared by all four template kinds; the prev and next
     * arrows in handleTemplateClick step from it.
     */
    private final Map<UUID, Integer> templatePages = new HashMap<>();

    // ── TEMPLATE MENUS ──
    //
    // Ban / kick / mute / warn template pickers for a target player.
    public void openBanTemplates(Player viewer, Player target) {
        // Each public template entry point opens page 0; the click hint text is localized for the
        // viewer.
        openTemplates(viewer, target, "BanSystem.Templates",
            msg("GUI.AdminBanTplPrefix", viewer), Material.RED_WOOL, Material.RED_STAINED_GLASS_PANE, "ban", msg("GUI.AdminClickBan", viewer), 0);
    }

    public void openKickTemplates(Player viewer, Player target) {
        openTemplates(viewer, target, "KickSystem.Templates",
            msg("GUI.AdminKickTplPrefix", viewer), Material.ORANGE_WOOL, Material.ORANGE_STAINED_GLASS_PANE, "kick", msg("GUI.AdminClickKick", viewer), 0);
    }

    public void openMuteTemplates(Player viewer, Player target) {
        openTemplates(viewer, target, "MuteSystem.Templates",
            msg("GUI.AdminMuteTplPrefix", viewer), Material.YELLOW_WOOL, Material.YELLOW_STAINED_GLASS_PANE, "mute", msg("GUI.AdminClickMute", viewer), 0);
    }

    public void openWarnTemplates(Player viewer, Player target) {
        openTemplates(viewer, target, "WarnSystem.Templates",
            msg("GUI.AdminWarnTplPrefix", viewer), Material.MAGENTA_WOOL, Material.MAGENTA_STAINED_GLASS_PANE, "warn", msg("GUI.AdminClickWarn", viewer), 0);
    }

    // Shared paginated template menu builder. Templates beyond one page get
    // shown across multiple pages using the interior slots 10-16 / 19-25 / 28-34.
    // `customKind` ("ban", "kick", "mute", "warn") decides whether the "Custom"
    // book at slot 51 mentions a duration.
    private void openTemplates(Player viewer, Player target, String configPath, String titlePrefix, Material itemMat, Material borderMat, String customKind, String clickMsg, int page) {
        // Shared builder for the four template menus; the title is titlePrefix plus the target's
        // name, which handleTemplateClick strips again to get the name back.
        FileConfiguration config = plugin.getConfig();
        ConfigurationSection tpl = config.getConfigurationSection(configPath);
        Inventory gui = menu(54, titlePrefix + target.getName());
        border(gui, 54, borderMat);

        // Templates list in config order.
        List<String> ids = new ArrayList<>();
        if (tpl != null) ids.addAll(tpl.getKeys(false));
        int perPage = TEMPLATE_SLOTS.length;
        // Example: 25 templates at 21 per page give 2 pages; page index 1 shows templates 21 to 24
        // in slots 10 to 13, and a page past the end is clamped to the last one.
        int totalPages = Math.max(1, (int) Math.ceil((double) ids.size() / perPage));
        if (page >= totalPages) page = totalPages - 1;
        if (page < 0) page = 0;
        templatePages.put(viewer.getUniqueId(), page);
        int start = page * perPage;
        int end = Math.min(start + perPage, ids.size());
        for (int i = start; i < end; i++) {
            String id = ids.get(i);
            // tpl is non-null here because ids can only be non-empty when the section exists. The
            // converted display text is the item name, and findTemplateId maps a click back by
            // comparing with this same conversion, so two templates with equal display text
            // resolve to the first one.
            String display = tpl.getString(id + ".display", "").replace("&", "§");
            gui.setItem(TEMPLATE_SLOTS[i - start], item(itemMat, display, clickMsg));
        }

        // Page navigation: prev arrow in the bottom-left corner (slot 45),
        // PAPER page indicator at 49, next arrow at 53.
        if (totalPages > 1) {
            // Prev and next arrows sit at 45 and 53 while back is at 47; handleTemplateClick tells
            // the arrows apart by slot.
            if (page > 0) gui.setItem(45, item(Material.ARROW, msg("GUI.PrevPage")));
            gui.setItem(49, item(Material.PAPER, msg("GUI.PageIndicator").replace("%PAGE%", String.valueOf(page + 1)).replace("%TOTAL%", String.valueOf(totalPages))));
            if (page < totalPages - 1) gui.setItem(53, item(Material.ARROW, msg("GUI.NextPage")));
        }

        // Custom / free-text reason. Writable Book opens a chat prompt — see
        // onChat. Ban and mute additionally need a duration; warn and kick
        // accept the reason-only string.
        boolean hasDuration = customKind.equals("ban") || customKind.equals("mute");
        gui.setItem(51, item(Material.WRITABLE_BOOK,
            msg("GUI.AdminTemplateCustom"),
            hasDuration ? msg("GUI.AdminTemplateCustomLoreDuration") : msg("GUI.AdminTemplateCustomLore")));

        // Back is at 47, not the usual 45, because 45 holds the prev arrow.
        gui.setItem(47, item(Material.ARROW, msg("GUI.Back")));
        viewer.openInventory(gui);
    }

    // ── INVENTORY/ENDER CHEST VIEWERS ──
    //
    // invseeTargets / enderchestTargets / snapshots track the open session
    // so onClose can diff the visible GUI against the pre-open snapshot and
    // apply only the changed slots back to the live target. If the target
    // went offline meanwhile, the changes are dropped.
    public void openInvSee(Player viewer, Player target) {
        // Layout: slots 0 to 35 mirror the target's storage slots by the same index, 39 to 43 hold
        // helmet, chestplate, leggings, boots and off hand, and the rest are fillers or the back
        // arrow.
        Inventory gui = menu(54, msg("GUI.AdminInvseePrefix", viewer) + target.getName());
        // 36 slots live inventory
        for (int i = 0; i < 36; i++) {
            ItemStack it = target.getInventory().getItem(i);
            // Clones mean the viewer edits copies; the target only changes when onClose writes
            // changed slots back.
            gui.setItem(i, it != null ? it.clone() : null);
        }
        // Filler panes around the armor/offhand slots 39-43.
        gui.setItem(36, item(Material.GRAY_STAINED_GLASS_PANE, " "));
        gui.setItem(37, item(Material.GRAY_STAINED_GLASS_PANE, " "));
        gui.setItem(38, item(Material.GRAY_STAINED_GLASS_PANE, " "));
        gui.setItem(44, item(Material.GRAY_STAINED_GLASS_PANE, " "));
        ItemStack helmet = target.getInventory().getHelmet();
        ItemStack chest = target.getInventory().getChestplate();
        ItemStack legs = target.getInventory().getLeggings();
        ItemStack boots = target.getInventory().getBoots();
        ItemStack offhand = target.getInventory().getItemInOffHand();
        // Empty armor is shown as a light-gray pane placeholder; armorOrNull turns a placeholder
        // back into null when writing the slot.
        gui.setItem(39, helmet != null ? helmet.clone() : item(Material.LIGHT_GRAY_STAINED_GLASS_PANE, msg("GUI.AdminHelm")));
        gui.setItem(40, chest != null ? chest.clone() : item(Material.LIGHT_GRAY_STAINED_GLASS_PANE, msg("GUI.AdminChestplate")));
        gui.setItem(41, legs != null ? legs.clone() : item(Material.LIGHT_GRAY_STAINED_GLASS_PANE, msg("GUI.AdminLeggings")));
        gui.setItem(42, boots != null ? boots.clone() : item(Material.LIGHT_GRAY_STAINED_GLASS_PANE, msg("GUI.AdminBoots")));
        gui.setItem(43, offhand != null ? offhand.clone() : item(Material.LIGHT_GRAY_STAINED_GLASS_PANE, msg("GUI.AdminOffhand")));
        gui.setItem(45, item(Material.ARROW, msg("GUI.Back")));
        // The rest of the bottom row is filler too, as nothing there is written back on close.
        for (int i = 46; i < 54; i++) gui.setItem(i, item(Material.GRAY_STAINED_GLASS_PANE, " "));
        // The target is recorded before the snapshot and opening, so onClose can pair the closing
        // view with its target.
        invseeTargets.put(viewer.getUniqueId(), target.getUniqueId());
        // Snapshot the ORIGINAL state — onClose diffs and applies the difference,
        // so items the admin never touched don't touch the target either.
        invseeSnapshots.put(viewer.getUniqueId(), snapshotOf(gui));
        viewer.openInventory(gui);
    }

    /**
     * The top three rows mirror the target's 27 ender chest slots; the purple bottom row, with
     * back at 31, is locked by onClick.
     */
    public void openEnderChest(Player viewer, Player target) {
        Inventory gui = menu(36, msg("GUI.AdminEnderPrefix", viewer) + target.getName());
        for (int i = 0; i < 27; i++) {
            ItemStack it = target.getEnderChest().getItem(i);
            gui.setItem(i, it != null ? it.clone() : null);
        }
        for (int i = 27; i < 36; i++) gui.setItem(i, item(Material.PURPLE_STAINED_GLASS_PANE, " "));
        gui.setItem(31, item(Material.ARROW, msg("GUI.Back")));
        enderchestTargets.put(viewer.getUniqueId(), target.getUniqueId());
        // Same diff-and-apply contract as InvSee.
        enderchestSnapshots.put(viewer.getUniqueId(), snapshotOf(gui));
        viewer.openInventory(gui);
    }

    // ── BANS LIST ──
    //
    // Shows every banned player with reason and banner. Click a head to unban.
    public void openBans(Player p) {
        // Bans come from the BannedPlayers data section, keyed by UUID string with name, reason
        // and banner under each.
        Inventory gui = menu(54, msg("GUI.AdminBans", p));
        border(gui, 54, Material.RED_STAINED_GLASS_PANE);
        ConfigurationSection banned = plugin.getDataManager().getData().getConfigurationSection("BannedPlayers");
        if (banned != null && !banned.getKeys(false).isEmpty()) {
            int[] slots = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34};
            int i = 0;
            // At most 21 bans are shown.
            for (String uuid : banned.getKeys(false)) {
                if (i >= slots.length) break;
                String name = banned.getString(uuid + ".name", "???");
                String reason = banned.getString(uuid + ".reason", "?");
                String banner = banned.getString(uuid + ".banner", "?");
                ItemStack head = new ItemStack(Material.PLAYER_HEAD);
                SkullMeta sm = (SkullMeta) head.getItemMeta();
                // A key that is not a valid UUID makes fromString throw; the exception is
                // swallowed and the head keeps its default skin.
                try { sm.setOwningPlayer(Bukkit.getOfflinePlayer(UUID.fromString(uuid))); } catch (Exception ignored) {}
                // The "§c" prefix is part of the protocol: onClick strips it to get the name for
                // the unban command.
                sm.setDisplayName("§c" + name);
                sm.setLore(List.of(msg("GUI.AdminBanReason").replace("%REASON%", reason),
                    msg("GUI.AdminBanBanner").replace("%BANNER%", banner), "", msg("GUI.AdminClickUnban")));
                head.setItemMeta(sm);
                gui.setItem(slots[i], head);
                i++;
            }
        } else {
            gui.setItem(22, item(Material.LIME_STAINED_GLASS_PANE, msg("GUI.AdminNoBanned")));
        }
        // The only arrow in this menu is back, so onClick checks it without a slot.
        gui.setItem(49, item(Material.ARROW, msg("GUI.Back")));
        p.openInventory(gui);
    }

    // Mirror of openBans for the MutedPlayers data section.
    public void openMutes(Player p) {
        // Same layout as the ban list, but entries are paper items.
        Inventory gui = menu(54, msg("GUI.AdminMutes", p));
        border(gui, 54, Material.ORANGE_STAINED_GLASS_PANE);
        ConfigurationSection muted = plugin.getDataManager().getData().getConfigurationSection("MutedPlayers");
        if (muted != null && !muted.getKeys(false).isEmpty()) {
            int[] slots = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34};
            int i = 0;
            for (String uuid : muted.getKeys(false)) {
                if (i >= slots.length) break;
                String name = muted.getString(uuid + ".name", "???");
                String reason = muted.getString(uuid + ".reason", "?");
                // onClick requires paper whose name starts with "§c" and strips that prefix for
                // the unmute command; the empty-list placeholder is a pane and never matches.
                gui.setItem(slots[i], item(Material.PAPER, "§c" + name,
                    msg("GUI.AdminMuteReason").replace("%REASON%", reason), "", msg("GUI.AdminClickUnmute")));
                i++;
            }
        } else {
            gui.setItem(22, item(Material.LIME_STAINED_GLASS_PANE, msg("GUI.AdminNoMuted")));
        }
        gui.setItem(49, item(Material.ARROW, msg("GUI.Back")));
        p.openInventory(gui);
    }

    // Settings toggles: {label, config key, default value, description message key}.
    private static final String[][] TOGGLE_DEFS = {
        {"BanSystem", "BanSystem.Enabled", "true", "BanSystem"},
        {"MuteSystem", "MuteSystem.Enabled", "true", "MuteSystem"},
        {"WarnSystem", "WarnSystem.Enabled", "true", "WarnSystem"},
        {"PrefixSystem", "PrefixSystem.Enabled", "true", "PrefixSystem"},
        {"ClanSystem", "ClanSystem.Enabled", "true", "ClanSystem"},
        {"ClientDetection", "ClientDetection.Enabled", "true", "ClientDetection"},
        {"Scoreboard", "Scoreboard.Enabled", "true", "Scoreboard"},
        {"TabList", "TabList.Enabled", "true", "TabList"},
        {"StarterKit", "StarterKit.Enabled", "true", "StarterKit"},
        {"JoinMessage", "JoinMessage.Enabled", "true", "JoinMessage"},
        {"ServerListMOTD", "ServerListMOTD.Enabled", "false", "ServerListMOTD"},
        {"Maintenance", "Maintenance.Enabled", "false", "Maintenance"},
        {"AutoUpdate", "Update.Enabled", "true", "AutoUpdate"},
        {"Metrics", "Metrics.Enabled", "true", "Metrics"},
        {"CustomKickMessages", "CustomKickMessages.Enabled", "true", "CustomKickMessages"},
        {"BlockLogLogging", "BlockLog.LoggingActive", "true", "BlockLogLogging"},
        {"Module:BlockLog", "Modules.BlockLog.Enabled", "true", "ModuleBlockLog"},
        {"Module:ChestLock", "Modules.ChestLock.Enabled", "true", "ModuleChestLock"},
        {"Module:Auction", "Modules.Auction.Enabled", "true", "ModuleAuction"},
        {"Module:AntiVPN", "Modules.AntiVPN.Enabled", "false", "ModuleAntiVPN"},
        {"HackDetection", "ClientDetection.HackDetection.Enabled", "true", "HackDetection"},
    };
    /**
     * SETTINGS_SLOTS[i] shows TOGGLE_DEFS[i]; onClick maps a clicked slot back to its index, so
     * reordering either array changes which setting a slot flips. 28 slots leave room for all 21
     * toggles.
     */
    private static final int[] SETTINGS_SLOTS = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34, 37, 38, 39, 40, 41, 42, 43};

    // ── COLOR PICKER ──
    //
    // 16 wool swatches mapping to standard chat-color codes 0-f, used by both
    // the rank-create and rank-edit flows. `purpose` encodes the calling action
    // (`create:<key>` or `edit:<key>`) so the click handler knows what to do
    // with the chosen color code.
    public void openColorPicker(Player p, String purpose) {
        // Overwrites any earlier purpose, so only the latest picker opened by a viewer counts.
        colorPurpose.put(p.getUniqueId(), purpose);
        Inventory gui = menu(36, msg("GUI.AdminColorPicker", p));
        border(gui, 36, Material.GRAY_STAINED_GLASS_PANE);
        // Sixteen slots: two full inner rows plus 28 and 29 on the third row.
        int[] slots = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29};
        for (int i = 0; i < COLOR_WOOLS.length && i < slots.length; i++) {
            String code = "§" + COLOR_CODES[i];
            // Each swatch name is written in its own colour and bold, followed by the localized
            // colour name.
            String name = code + "§l" + msg("GUI.Color." + COLOR_KEYS[i]);
            gui.setItem(slots[i], item(COLOR_WOOLS[i], name, msg("GUI.AdminColorClickPick")));
        }
        // Back sits at 31; the click handler returns to the rank detail for an edit purpose and to
        // the rank list otherwise.
        gui.setItem(31, item(Material.ARROW, msg("GUI.Back")));
        p.openInventory(gui);
    }

    // Message keys of the color names, same order as COLOR_CODES.
    private static final String[] COLOR_KEYS = {
        "BLACK", "DARK_BLUE", "DARK_GREEN", "DARK_AQUA", "DARK_RED",
        "DARK_PURPLE", "GOLD", "GRAY", "DARK_GRAY", "BLUE",
        "GREEN", "AQUA", "RED", "LIGHT_PURPLE", "YELLOW", "WHITE"
    };

    // ── SETTINGS GUI ──
    //
    // Live config.yml toggle panel for the feature flags in TOGGLE_DEFS.
    // Side-effects per toggle (e.g. Scoreboard off → clearSidebars()) are
    // applied in applyToggleSideEffect so the change is visible without a
    // restart. Toggles flagged needsRestart() are only saved to config.
    public void openSettings(Player p) {
        // Shows every toggle whose index has a slot, reading each config key with the default from
        // its definition.
        Inventory gui = menu(54, msg("GUI.AdminSettings", p));
        border(gui, 54, Material.YELLOW_STAINED_GLASS_PANE);
        FileConfiguration c = plugin.getConfig();
        for (int i = 0; i < TOGGLE_DEFS.length && i < SETTINGS_SLOTS.length; i++) {
            String label = TOGGLE_DEFS[i][0];
            String key = TOGGLE_DEFS[i][1];
            boolean def = Boolean.parseBoolean(TOGGLE_DEFS[i][2]);
            String descKey = TOGGLE_DEFS[i][3];
            // The same default is used when the click flips the value, so an unset key toggles
            // from the state shown.
            boolean on = c.getBoolean(key, def);
            String desc = msg("GUI.AdminToggleDesc." + descKey);
            String applyTag = needsRestart(label) ? msg("GUI.AdminToggleNeedsRestart") : msg("GUI.AdminToggleLive");
            gui.setItem(SETTINGS_SLOTS[i], toggleWithLore(label, on, desc, applyTag));
        }
        gui.setItem(49, item(Material.ARROW, msg("GUI.Back")));
        p.openInventory(gui);
    }

    // Toggles that only take effect after a restart.
    private boolean needsRestart(String label) {
        // Only Metrics is marked as needing a restart; every other toggle is labelled live, even
        // where applyToggleSideEffect does nothing for it.
        return label.equals("Metrics");
    }

    // Lime wool for ON state, gray wool for OFF state. The wool color itself
    // is the at-a-glance status indicator.
    private ItemStack toggleWithLore(String name, boolean on, String desc, String applyTag) {
        // Name is the label followed by the localized on or off word; lore holds the description,
        // the live or restart tag, a spacer and the click hint.
        return item(on ? Material.LIME_WOOL : Material.GRAY_WOOL,
            "§e" + name + " " + (on ? msg("GUI.AdminToggleOn") : msg("GUI.AdminToggleOff")),
            desc, applyTag, "", msg("GUI.AdminClickToggle"));
    }

    // Live-applies the new state where a clean call exists (modules, scoreboard, prefixes).
    private void applyToggleSideEffect(String label, boolean newValue) {
        // Module toggles carry the module name after "Module:", e.g. "Module:AntiVPN" enables or
        // disables "AntiVPN" through the module manager.
        if (label.startsWith("Module:")) {
            String modName = label.substring("Module:".length());
            if (newValue) plugin.getModuleManager().enableModule(modName);
            else plugin.getModuleManager().disableModule(modName);
            return;
        }
        // Labels without a case here only change the saved config value.
        switch (label) {
            case "Scoreboard":
            case "TabList": {
                // Stop the refresh task while clearing disabled parts, then start it again.
                ScoreboardManager sm = plugin.getScoreboardManager();
                if (sm != null) {
                    sm.stop();
                    if (!plugin.getConfig().getBoolean("Scoreboard.Enabled", true)) sm.clearSidebars();
                    if (!plugin.getConfig().getBoolean("TabList.Enabled", true)) sm.clearTabLists();
                    sm.start();
                }
                return;
            }
            case "PrefixSystem": {
                // Refresh every rank-bearing surface (TAB name, name tag, scoreboard) so
                // players see the change without a reconnect.
                boolean prefixOn = plugin.getConfig().getBoolean("PrefixSystem.Enabled", true);
                ScoreboardManager sm = plugin.getScoreboardManager();
                for (Player online : Bukkit.getOnlinePlayers()) {
                    if (prefixOn) {
                        plugin.getLoginListener().updatePlayerTabName(online);
                    } else {
                        online.setPlayerListName(online.getName());
                        if (sm != null) sm.removeNametagFromAll(online);
                    }
                    if (sm != null) sm.applyScoreboard(online);
                }
                return;
            }
            default:
                break;
        }
    }

    // ── HELPERS ──

    private Inventory menu(int size, String title) {
        // The holder is created first because createInventory takes it, then attach hands it the
        // created inventory; isMenu later reads the id back from the top inventory's holder.
        MenuHolder holder = new MenuHolder(MENU_ID);
        Inventory inventory = Bukkit.createInventory(holder, size, title);
        holder.attach(inventory);
        return inventory;
    }

    // ── EVENT HANDLERS ──

    @EventHandler
    public void onClick(InventoryClickEvent e) {
        // Routes every click in an admin menu: invsee and ender chest views allow real moves
        // outside their locked slots, all other menus cancel the click and act on the clicked
        // item.
        if (!(e.getWhoClicked() instanceof Player p)) return;
        if (!MenuHolder.isMenu(e.getView().getTopInventory(), MENU_ID)) return;
        String t = e.getView().getTitle();
        ItemStack c = e.getCurrentItem();

        // Translated titles looked up per-click via the player's language so the
        // comparison matches whatever title the inventory was actually created with.
        String T_MAIN      = msg("GUI.AdminMain", p);
        String T_RANKS     = msg("GUI.AdminRanks", p);
        String T_RANK      = msg("GUI.AdminRankPrefix", p);
        String T_PLAYERS   = msg("GUI.AdminPlayers", p);
        String T_PLAYER    = msg("GUI.AdminPlayerPrefix", p);
        String T_BANS      = msg("GUI.AdminBans", p);
        String T_MUTES     = msg("GUI.AdminMutes", p);
        String T_SETTINGS  = msg("GUI.AdminSettings", p);
        String T_COLOR     = msg("GUI.AdminColorPicker", p);
        String T_BAN_TPL   = msg("GUI.AdminBanTplPrefix", p);
        String T_KICK_TPL  = msg("GUI.AdminKickTplPrefix", p);
        String T_MUTE_TPL  = msg("GUI.AdminMuteTplPrefix", p);
        String T_WARN_TPL  = msg("GUI.AdminWarnTplPrefix", p);
        String T_INVSEE    = msg("GUI.AdminInvseePrefix", p);
        String T_ENDER     = msg("GUI.AdminEnderPrefix", p);
        String T_NICK_HISTORY = msg("GUI.AdminNickHistoryPrefix", p);

        // InvSee/EnderChest: filler/back slots are locked, everything else is a real move (onClose syncs the change back to the target).
        if (t.startsWith(T_INVSEE)) {
            // Only the filler slots 36 to 38 and 44 to 53 are cancelled; inventory and armor slots
            // stay movable so the viewer can edit the copy.
            if (e.getSlot() == 36 || e.getSlot() == 37 || e.getSlot() == 38 || e.getSlot() >= 44) {
                e.setCancelled(true);
                if (e.getSlot() == 45 && c != null && isBack(c)) {
                    // The target name is the title minus the localized prefix; if that player is
                    // offline the arrow returns to the player list instead.
                    String targetName = t.replace(T_INVSEE, "");
                    Player tgt = Bukkit.getPlayer(targetName);
                    if (tgt != null) later(p, () -> openPlayerManage(p, tgt));
                    else later(p, () -> openPlayers(p));
                }
            }
            return;
        }
        if (t.startsWith(T_ENDER)) {
            // The whole bottom row of the ender chest view is locked; only the back arrow at 31
            // reacts.
            if (e.getSlot() >= 27 && e.getSlot() <= 35) {
                e.setCancelled(true);
                if (e.getSlot() == 31 && c != null && isBack(c)) {
                    String targetName = t.replace(T_ENDER, "");
                    Player tgt = Bukkit.getPlayer(targetName);
                    if (tgt != null) later(p, () -> openPlayerManage(p, tgt));
                    else later(p, () -> openPlayers(p));
                }
            }
            return;
        }

        // Menus whose title ends with a name or rank key use startsWith, fixed titles use equals.
        boolean ours = t.equals(T_MAIN) || t.equals(T_RANKS) ||
            t.startsWith(T_RANK) || t.equals(T_PLAYERS) || t.startsWith(T_PLAYER) ||
            t.equals(T_BANS) || t.equals(T_MUTES) || t.equals(T_SETTINGS) ||
            t.equals(T_COLOR) || t.startsWith(T_BAN_TPL) || t.startsWith(T_KICK_TPL) || t.startsWith(T_MUTE_TPL) || t.startsWith(T_WARN_TPL) ||
            t.startsWith(T_NICK_HISTORY);
        if (!ours) return;
        // The click is cancelled before checking which inventory was clicked, so items cannot move
        // in either inventory while one of these menus is open; only clicks in the top inventory
        // go on to the handlers.
        e.setCancelled(true);
        if (e.getClickedInventory() != e.getView().getTopInventory()) return;
        // Empty slots and items without meta are ignored; dn, the display name, is what the rank
        // and template lookups compare against.
        if (c == null || !c.hasItemMeta()) return;
        String dn = c.getItemMeta().getDisplayName();

        if (t.equals(T_MAIN)) {
            if (c.getType() == Material.GOLD_INGOT) later(p, () -> openRanks(p));
            else if (c.getType() == Material.PLAYER_HEAD) later(p, () -> openPlayers(p));
            else if (c.getType() == Material.BARRIER) later(p, () -> openBans(p));
            else if (c.getType() == Material.PAPER) later(p, () -> openMutes(p));
            else if (c.getType() == Material.REDSTONE) later(p, () -> openSettings(p));
        }
        // ── Ränge ──
        else if (t.equals(T_RANKS)) {
            // Back and create are identified by material and by the slot computed from the current
            // menu size, as openRanks placed them.
            if (isBack(c) && e.getSlot() == e.getView().getTopInventory().getSize() - 5) { later(p, () -> openMain(p)); return; }
            if (c.getType() == Material.EMERALD && e.getSlot() == e.getView().getTopInventory().getSize() - 9) {
                // The action has an empty context; onChat splits it into kind "create" and an
                // empty key. The inventory is closed directly because the next step is a chat
                // message, not another menu.
                pendingInput.put(p.getUniqueId(), "create:");
                p.closeInventory();
                p.sendMessage(prefix() + msg("GUI.AdminInputPromptCreate"));
                return;
            }
            // Any other item is looked up by its "prefix KEY" display name; border panes named " "
            // match no rank.
            String rk = findRank(dn);
            if (rk != null) later(p, () -> openRankDetail(p, rk));
        }
        // ── Rank detail ──
        else if (t.startsWith(T_RANK)) {
            if (isBack(c) && e.getSlot() == 49) { later(p, () -> openRanks(p)); return; }
            // Recovers the lowercase rank key from the title, see openRankDetail.
            String rankKey = t.replace(T_RANK, "").toLowerCase();
            if (c.getType() == Material.NAME_TAG && e.getSlot() == 45) {
                pendingInput.put(p.getUniqueId(), "prefix:" + rankKey);
                p.closeInventory();
                p.sendMessage(prefix() + msg("GUI.AdminInputPromptPrefix").replace("%RANK%", rankKey));
                return;
            }
            if (c.getType() == Material.EXPERIENCE_BOTTLE && e.getSlot() == 46) {
                pendingInput.put(p.getUniqueId(), "priority:" + rankKey);
                p.closeInventory();
                p.sendMessage(prefix() + msg("GUI.AdminInputPromptPriority").replace("%RANK%", rankKey));
                return;
            }
            if (c.getType() == Material.BOOK && e.getSlot() == 47) {
                pendingInput.put(p.getUniqueId(), "permission:" + rankKey);
                p.closeInventory();
                p.sendMessage(prefix() + msg("GUI.AdminInputPromptPermission").replace("%RANK%", rankKey));
                return;
            }
            if (c.getType() == Material.WHITE_WOOL && e.getSlot() == 48) {
                later(p, () -> openColorPicker(p, "edit:" + rankKey));
                return;
            }
            if (c.getType() == Material.BARRIER && e.getSlot() == 53) {
                // The delete button is not placed for default, and this check and processInput
                // both refuse it again.
                if (rankKey.equalsIgnoreCase("default")) {
                    p.sendMessage(prefix() + msg("GUI.AdminRankDeleteProtected"));
                    return;
                }
                // Deletion needs a second step: the admin must type "confirm" in chat, anything
                // else cancels.
                pendingInput.put(p.getUniqueId(), "delete:" + rankKey);
                p.closeInventory();
                p.sendMessage(prefix() + msg("GUI.AdminInputPromptDelete").replace("%RANK%", rankKey));
                return;
            }
            // Member heads open the player menu only while that member is still online.
            if (c.getType() == Material.PLAYER_HEAD) {
                Player tgt = getTargetFromHead(c);
                if (tgt != null) later(p, () -> openPlayerManage(p, tgt));
            }
        }
        // ── Players ──
        else if (t.equals(T_PLAYERS)) {
            if (isBack(c) && e.getSlot() == 45) { later(p, () -> openMain(p)); return; }
            if (c.getType() == Material.ARROW && e.getSlot() == 48) {
                // The page may drop to -1 or pass the end; openPlayers clamps it.
                int pg = playerPages.getOrDefault(p.getUniqueId(), 0) - 1;
                later(p, () -> openPlayers(p, pg)); return;
            }
            if (c.getType() == Material.ARROW && e.getSlot() == 50) {
                int pg = playerPages.getOrDefault(p.getUniqueId(), 0) + 1;
                later(p, () -> openPlayers(p, pg)); return;
            }
            if (c.getType() == Material.PLAYER_HEAD) {
                Player tgt = getTargetFromHead(c);
                if (tgt != null) later(p, () -> openPlayerManage(p, tgt));
            }
        }
        // ── Nick history (view-only) ──
        else if (t.startsWith(T_NICK_HISTORY)) {
            // Tested before the player-management branch, so a nick-history title is routed here
            // even when it also starts with the player-menu prefix.
            String targetName = t.replace(T_NICK_HISTORY, "");
            Player tgt = Bukkit.getPlayer(targetName);
            if (isBack(c) && tgt != null) later(p, () -> openPlayerManage(p, tgt));
        }
        // ── Player-management ──
        else if (t.startsWith(T_PLAYER)) {
            String targetName = t.replace(T_PLAYER, "");
            Player tgt = Bukkit.getPlayer(targetName);
            // Back works even when the target has gone offline; every other action below needs the
            // target online.
            if (isBack(c)) { later(p, () -> openPlayers(p)); return; }
            if (tgt == null) return;

            if (c.getType() == Material.RED_WOOL && e.getSlot() == 10) { later(p, () -> openBanTemplates(p, tgt)); }
            else if (c.getType() == Material.MAGENTA_WOOL && e.getSlot() == 11) { later(p, () -> openWarnTemplates(p, tgt)); }
            else if (c.getType() == Material.ORANGE_WOOL && e.getSlot() == 12) { later(p, () -> openKickTemplates(p, tgt)); }
            else if (c.getType() == Material.YELLOW_WOOL && e.getSlot() == 14) { later(p, () -> openMuteTemplates(p, tgt)); }
            else if ((c.getType() == Material.LIME_WOOL || c.getType() == Material.GRAY_WOOL) && e.getSlot() == 16) {
                // The vanish command is dispatched with the target as sender, then the menu is
                // rebuilt to show the new state.
                Bukkit.dispatchCommand(tgt, "vanish");
                later(p, () -> openPlayerManage(p, tgt));
            }
            else if (c.getType() == Material.CHEST && e.getSlot() == 19) { later(p, () -> openInvSee(p, tgt)); }
            else if (c.getType() == Material.ENDER_CHEST && e.getSlot() == 21) { later(p, () -> openEnderChest(p, tgt)); }
            else if (c.getType() == Material.NAME_TAG && e.getSlot() == 25) { later(p, () -> openNickHistory(p, tgt)); }
            else {
                // Any click that is not one of the fixed buttons is tried as a rank button by its
                // display name.
                String rk = findRank(dn);
                if (rk != null) {
                    FileConfiguration config = plugin.getConfig();
                    PrefixManager.RankData currentRank = plugin.getPrefixManager().getRealRank(tgt);
                    String newPerm = config.getString("PrefixSystem.Ranks." + rk + ".permission", "");
                    // Clicking the rank the target already holds does nothing, and the menu stays
                    // open.
                    if (newPerm.equals(currentRank.permission)) return;

                    // Remove every rank permission via LuckPerms before setting the new one.
                    ConfigurationSection ranks = config.getConfigurationSection("PrefixSystem.Ranks");
                    // Every non-empty rank permission is unset through console commands of the
                    // form "lp user <name> permission unset <perm>", including the one about to be
                    // set, so the target ends up with just the new one. Example: a target holding
                    // "rank.vip" who is given admin has both "rank.vip" and "rank.admin" unset,
                    // then "rank.admin" set.
                    if (ranks != null) {
                        for (String k : ranks.getKeys(false)) {
                            String pm = config.getString("PrefixSystem.Ranks." + k + ".permission", "");
                            if (!pm.isEmpty()) {
                                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "lp user " + tgt.getName() + " permission unset " + pm);
                            }
                        }
                    }
                    String perm = config.getString("PrefixSystem.Ranks." + rk + ".permission", "");
                    if (!perm.isEmpty()) {
                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "lp user " + tgt.getName() + " permission set " + perm);
                        // After the permission is set, the rank override, TAB name and scoreboard
                        // are updated so the change shows at once.
                        plugin.getPrefixManager().setPlayerRankOverride(tgt, rk);
                        plugin.getLoginListener().updatePlayerTabName(tgt);
                        if (plugin.getScoreboardManager() != null) plugin.getScoreboardManager().applyScoreboard(tgt);
                        p.sendMessage(prefix() + msg("GUI.AdminRankSet").replace("%RANK%", rk).replace("%PLAYER%", tgt.getName()));
                    }
                    later(p, () -> openPlayerManage(p, tgt));
                }
            }
        }
        // ── Template menus ──
        else if (t.startsWith(T_BAN_TPL)) handleTemplateClick(p, e, c, t, T_BAN_TPL, "BanSystem.Templates", "ban");
        else if (t.startsWith(T_KICK_TPL)) handleTemplateClick(p, e, c, t, T_KICK_TPL, "KickSystem.Templates", "kick");
        else if (t.startsWith(T_MUTE_TPL)) handleTemplateClick(p, e, c, t, T_MUTE_TPL, "MuteSystem.Templates", "mute");
        else if (t.startsWith(T_WARN_TPL)) handleTemplateClick(p, e, c, t, T_WARN_TPL, "WarnSystem.Templates", "warn");
        // ── Bans ──
        else if (t.equals(T_BANS)) {
            if (isBack(c)) { later(p, () -> openMain(p)); return; }
            if (c.getType() == Material.PLAYER_HEAD) {
                // The player name is the display name without "§c"; the command runs with the
                // viewer as sender, and the list is rebuilt a tick later.
                String name = dn.replace("§c", "");
                Bukkit.dispatchCommand(p, "ban unban " + name);
                later(p, () -> openBans(p));
            }
        }
        // ── Mutes ──
        else if (t.equals(T_MUTES)) {
            if (isBack(c)) { later(p, () -> openMain(p)); return; }
            if (c.getType() == Material.PAPER && dn.startsWith("§c")) {
                String name = dn.replace("§c", "");
                Bukkit.dispatchCommand(p, "mute unmute " + name);
                later(p, () -> openMutes(p));
            }
        }
        // ── Farbwähler ──
        else if (t.equals(T_COLOR)) {
            // The purpose is read before handling back, so an edit picker returns to its rank
            // detail and a create picker to the rank list.
            String purpose = colorPurpose.get(p.getUniqueId());
            if (isBack(c)) {
                colorPurpose.remove(p.getUniqueId());
                if (purpose != null && purpose.startsWith("edit:")) {
                    String rk = purpose.substring("edit:".length());
                    later(p, () -> openRankDetail(p, rk));
                } else {
                    later(p, () -> openRanks(p));
                }
                return;
            }
            int colorIdx = -1;
            // Maps the clicked wool back to its palette index; panes and the arrow find no index
            // and are ignored.
            for (int i = 0; i < COLOR_WOOLS.length; i++) if (COLOR_WOOLS[i] == c.getType()) { colorIdx = i; break; }
            if (colorIdx >= 0 && purpose != null) {
                colorPurpose.remove(p.getUniqueId());
                // The purpose is removed before applying, so a second click in the same picker
                // does nothing.
                applyColor(p, purpose, COLOR_CODES[colorIdx]);
            }
        }
        // ── Settings (toggle) ──
        else if (t.equals(T_SETTINGS)) {
            if (isBack(c)) { later(p, () -> openMain(p)); return; }
            // The slot is mapped to a toggle index; slots beyond the 21 defined toggles find an
            // index past TOGGLE_DEFS and are ignored.
            int slot = e.getSlot();
            int idx = -1;
            for (int i = 0; i < SETTINGS_SLOTS.length; i++) if (SETTINGS_SLOTS[i] == slot) { idx = i; break; }
            if (idx >= 0 && idx < TOGGLE_DEFS.length) {
                String label = TOGGLE_DEFS[idx][0];
                String key = TOGGLE_DEFS[idx][1];
                boolean def = Boolean.parseBoolean(TOGGLE_DEFS[idx][2]);
                FileConfiguration config = plugin.getConfig();
                // The stored value is flipped from the state the menu showed, saved to disk, and
                // any live side effect applied before the menu is rebuilt.
                boolean newValue = !config.getBoolean(key, def);
                config.set(key, newValue);
                plugin.saveConfig();
                applyToggleSideEffect(label, newValue);
                later(p, () -> openSettings(p));
            }
        }
    }

    // onClose is the InvSee/EnderChest write-back path: for each slot changed
    // versus the snapshot we apply the new value to the live target. If the
    // target is no longer online, the change is dropped.
    @EventHandler
    public void onClose(InventoryCloseEvent e) {
        // Writes the viewer's edits from an invsee or ender chest view back to the target when the
        // view closes.
        if (!(e.getPlayer() instanceof Player viewer)) return;
        if (!MenuHolder.isMenu(e.getInventory(), MENU_ID)) return;
        String title = e.getView().getTitle();
        String T_INVSEE_TITLE  = msg("GUI.AdminInvseePrefix", viewer);
        String T_ENDER_TITLE   = msg("GUI.AdminEnderPrefix", viewer);
        // Both the title and a recorded target are required; the target and snapshot are removed
        // on this close, so closing another admin menu later cannot write again.
        if (title.startsWith(T_INVSEE_TITLE) && invseeTargets.containsKey(viewer.getUniqueId())) {
            UUID targetUUID = invseeTargets.remove(viewer.getUniqueId());
            ItemStack[] before = invseeSnapshots.remove(viewer.getUniqueId());
            Player target = Bukkit.getPlayer(targetUUID);
            // When the target is offline the session state has already been removed, so the edits
            // are discarded.
            if (target == null) return;
            Inventory gui = e.getInventory();
            // Slots 0-35: live inventory region, only push slots whose content changed during the session.
            for (int i = 0; i < 36; i++) {
                // Only slots that differ from the snapshot are written. Example: moving a diamond
                // from slot 3 to slot 10 changes both, so the target's slot 3 is cleared and slot
                // 10 gets the diamond, while slots the viewer did not touch keep whatever the
                // target has now.
                if (changed(before, gui, i)) target.getInventory().setItem(i, gui.getItem(i));
            }
            // An untouched placeholder pane equals its snapshot and is not written; taking a
            // helmet out leaves the slot empty, which counts as changed and clears the target's
            // helmet.
            if (changed(before, gui, 39)) target.getInventory().setHelmet(armorOrNull(gui.getItem(39)));
            if (changed(before, gui, 40)) target.getInventory().setChestplate(armorOrNull(gui.getItem(40)));
            if (changed(before, gui, 41)) target.getInventory().setLeggings(armorOrNull(gui.getItem(41)));
            if (changed(before, gui, 42)) target.getInventory().setBoots(armorOrNull(gui.getItem(42)));
            if (changed(before, gui, 43)) target.getInventory().setItemInOffHand(armorOrNull(gui.getItem(43)));
        }
        // Checked independently of the invsee branch; the ender chest view only syncs its 27
        // storage slots.
        if (title.startsWith(T_ENDER_TITLE) && enderchestTargets.containsKey(viewer.getUniqueId())) {
            UUID targetUUID = enderchestTargets.remove(viewer.getUniqueId());
            ItemStack[] before = enderchestSnapshots.remove(viewer.getUniqueId());
            Player target = Bukkit.getPlayer(targetUUID);
            if (target == null) return;
            Inventory gui = e.getInventory();
            for (int i = 0; i < 27; i++) {
                if (changed(before, gui, i)) target.getEnderChest().setItem(i, gui.getItem(i));
            }
        }
    }

    // ── Chat-input handler ──
    //
    // Intercepts the next chat message from any admin who clicked a prompt
    // button. The cancellation is immediate (setCancelled(true)) so the
    // message never reaches other players; processInput() then runs on the
    // main thread to validate and apply.
    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncPlayerChatEvent event) {
        // Runs at LOWEST priority, which Bukkit calls first, so the message is cancelled before
        // other chat listeners handle it.
        Player p = event.getPlayer();
        String action = pendingInput.get(p.getUniqueId());
        // Players with no pending prompt chat normally.
        if (action == null) return;
        event.setCancelled(true);
        // The prompt is removed before the input is examined, so each prompt consumes exactly one
        // message; typing "-" ends it with nothing applied.
        pendingInput.remove(p.getUniqueId());
        String input = event.getMessage().trim();
        if (input.equals("-")) {
            p.sendMessage(prefix() + msg("GUI.AdminInputCancelled"));
            return;
        }
        // kind:rankKey
        String[] parts = action.split(":", 2);
        String kind = parts[0];
        String rankKey = parts.length > 1 ? parts[1] : "";
        // Config writes, player lookups and menu opening are moved to the server thread with
        // runTask.
        Bukkit.getScheduler().runTask(plugin, () -> processInput(p, kind, rankKey, input));
    }

    // Backs the chat prompts. Custom template input is handed off; each rank
    // branch validates input, patches the config, saves, reloads the config,
    // and re-syncs the TAB list for any online players holding that rank.
    private void processInput(Player p, String kind, String rankKey, String input) {
        // For the custom kinds rankKey actually holds the target player's name taken from the
        // template menu title.
        FileConfiguration config = plugin.getConfig();
        if (kind.equals("ban-custom") || kind.equals("mute-custom") || kind.equals("kick-custom") || kind.equals("warn-custom")) {
            handleCustomTemplateInput(p, kind, rankKey, input);
            return;
        }
        switch (kind) {
            case "create": {
                // Keys are lowercased before validation. Example: "VIP_Plus" becomes "vip_plus"
                // and passes; "a" is too short. Nothing is written yet: the rank is created only
                // when a colour is chosen in the picker.
                String key = input.toLowerCase();
                if (!key.matches("^[a-z0-9_]{2,32}$")) { p.sendMessage(prefix() + msg("GUI.AdminInputInvalid").replace("%ERROR%", "a-z, 0-9, _, 2-32")); return; }
                if (config.isSet("PrefixSystem.Ranks." + key)) { p.sendMessage(prefix() + msg("GUI.AdminRankAlreadyExists")); return; }
                openColorPicker(p, "create:" + key);
                break;
            }
            case "prefix": {
                if (!config.isSet("PrefixSystem.Ranks." + rankKey)) { p.sendMessage(prefix() + msg("GUI.AdminRankNotFound")); return; }
                // The prefix is stored exactly as typed, with '&' codes; menus convert them to '§'
                // when displaying.
                config.set("PrefixSystem.Ranks." + rankKey + ".prefix", input);
                plugin.saveConfig();
                // Saved first so the reload reads the new value back from disk; afterwards the
                // refresh sees the updated rank.
                plugin.reloadConfig();
                refreshOnlinePlayersWithRank(rankKey);
                p.sendMessage(prefix() + msg("GUI.AdminInputSaved").replace("%FIELD%", "Prefix"));
                openRankDetail(p, rankKey);
                break;
            }
            case "priority": {
                if (!config.isSet("PrefixSystem.Ranks." + rankKey)) { p.sendMessage(prefix() + msg("GUI.AdminRankNotFound")); return; }
                int value;
                try { value = Integer.parseInt(input); }
                catch (NumberFormatException ex) { p.sendMessage(prefix() + msg("GUI.AdminInputInvalid").replace("%ERROR%", "Zahl")); return; }
                config.set("PrefixSystem.Ranks." + rankKey + ".priority", value);
                plugin.saveConfig();
                plugin.reloadConfig();
                refreshOnlinePlayersWithRank(rankKey);
                p.sendMessage(prefix() + msg("GUI.AdminInputSaved").replace("%FIELD%", "Priority"));
                openRankDetail(p, rankKey);
                break;
            }
            case "permission": {
                if (!config.isSet("PrefixSystem.Ranks." + rankKey)) { p.sendMessage(prefix() + msg("GUI.AdminRankNotFound")); return; }
                // "~" clears the permission; a rank with an empty permission gets no button in the
                // player menu.
                String value = input.equals("~") ? "" : input;
                config.set("PrefixSystem.Ranks." + rankKey + ".permission", value);
                plugin.saveConfig();
                plugin.reloadConfig();
                refreshOnlinePlayersWithRank(rankKey);
                p.sendMessage(prefix() + msg("GUI.AdminInputSaved").replace("%FIELD%", "Permission"));
                openRankDetail(p, rankKey);
                break;
            }
            case "delete": {
                // Anything other than "confirm" (any case) cancels the deletion.
                if (!input.equalsIgnoreCase("confirm")) { p.sendMessage(prefix() + msg("GUI.AdminInputCancelled")); return; }
                if (rankKey.equalsIgnoreCase("default")) { p.sendMessage(prefix() + msg("GUI.AdminRankDeleteProtected")); return; }
                if (!config.isSet("PrefixSystem.Ranks." + rankKey)) { p.sendMessage(prefix() + msg("GUI.AdminRankNotFound")); return; }
                // Setting the path to null removes the whole rank section.
                config.set("PrefixSystem.Ranks." + rankKey, null);
                plugin.saveConfig();
                plugin.reloadConfig();
                // Every online player is refreshed because holders of the deleted rank now resolve
                // to another one.
                for (Player online : Bukkit.getOnlinePlayers()) {
                    plugin.getLoginListener().updatePlayerTabName(online);
                    if (plugin.getScoreboardManager() != null) plugin.getScoreboardManager().applyScoreboard(online);
                }
                p.sendMessage(prefix() + msg("GUI.AdminRankDeleted").replace("%RANK%", rankKey));
                openRanks(p);
                break;
            }
            default:
                break;
        }
    }

    // Closes the current inventory and opens the next one a tick later, outside the click event.
    private void later(Player p, Runnable r) {
        // The menu closes at once and the next one opens a tick later, outside the click event
        // that triggered it.
        p.closeInventory();
        Bukkit.getScheduler().runTaskLater(plugin, r, 1L);
    }

    // ── Custom Template Flow ──
    //
    // Splits the player's chat input into reason / optional duration and hands
    // off to the matching command. Custom bans fire `customban`, custom mutes
    // `mute`, warns `warn`, kicks `kick`.
    private void handleCustomTemplateInput(Player p, String kind, String targetName, String input) {
        // Turns a free-text template reply into a ban, mute, warn or kick command for the named
        // player.
        boolean withDuration = kind.equals("ban-custom") || kind.equals("mute-custom");
        String reason;
        long durationSeconds = -1;

        if (withDuration) {
            // The last '|' separates the duration, so the reason may itself contain '|'. Example:
            // "Spam | Ads | 1d" gives reason "Spam | Ads" and duration 86400 seconds.
            int sep = input.lastIndexOf('|');
            if (sep < 0) {
                p.sendMessage(prefix() + msg("GUI.AdminInputInvalid").replace("%ERROR%", "<reason> | <time>"));
                return;
            }
            reason = input.substring(0, sep).trim();
            String dur = input.substring(sep + 1).trim();
            durationSeconds = parseDuration(dur);
            // Long.MIN_VALUE is the parse-failure marker, kept apart from -1, which means
            // permanent.
            if (durationSeconds == Long.MIN_VALUE) {
                p.sendMessage(prefix() + msg("GUI.AdminInputInvalid").replace("%ERROR%", "1d / 12h / 30m / permanent"));
                return;
            }
            if (reason.isEmpty()) {
                p.sendMessage(prefix() + msg("GUI.AdminInputInvalid").replace("%ERROR%", "reason empty"));
                return;
            }
        } else {
            reason = input.trim();
            if (reason.isEmpty()) {
                p.sendMessage(prefix() + msg("GUI.AdminInputInvalid").replace("%ERROR%", "reason empty"));
                return;
            }
        }

        String cmd;
        if (kind.equals("ban-custom")) {
            // customban always receives a duration argument, -1 for permanent.
            cmd = "customban " + targetName + " " + reason + " " + durationSeconds;
        } else if (kind.equals("mute-custom")) {
            // MuteCommand reads no duration as permanent.
            cmd = "mute " + targetName + " " + reason + (durationSeconds > 0 ? " " + durationSeconds : "");
        } else if (kind.equals("warn-custom")) {
            cmd = "warn " + targetName + " " + reason;
        } else {
            cmd = "kick " + targetName + " " + reason;
        }
        // The command runs on a later tick even though processInput already runs on the server
        // thread.
        Bukkit.getScheduler().runTask(plugin, () -> Bukkit.dispatchCommand(p, cmd));
    }

    // Accepts "1d", "12h", "45m", "30s", combinations like "1d12h30m30s", or
    // a plain integer (already in seconds). "permanent" / "perm" / "-1" all
    // map to permanent (-1). Returns Long.MIN_VALUE on parse failure.
    private long parseDuration(String s) {
        // Example: "1d12h" sums 86400 + 43200 = 129600; "90" is taken as 90 seconds; "-1", "perm"
        // and "permanent" give -1.
        if (s == null) return Long.MIN_VALUE;
        String low = s.toLowerCase(Locale.ROOT).trim();
        if (low.equals("permanent") || low.equals("perm") || low.equals("-1")) return -1;
        if (low.matches("^\\d+$")) return Long.parseLong(low);
        Matcher m = Pattern.compile("(\\d+)([dhms])").matcher(low);
        long total = 0;
        boolean any = false;
        int matched = 0;
        while (m.find()) {
            long n = Long.parseLong(m.group(1));
            switch (m.group(2)) {
                case "d": total += n * 86400L; break;
                case "h": total += n * 3600L; break;
                case "m": total += n * 60L; break;
                case "s": total += n; break;
            }
            any = true;
            matched += m.group(0).length();
        }
        // The matched lengths must add up to the whole input, which rejects spaces or stray text:
        // "1d 2h" matches 4 of 5 characters and "1x" matches nothing, so both fail.
        if (!any || matched != low.length()) return Long.MIN_VALUE;
        return total;
    }

    private void handleTemplateClick(Player p, InventoryClickEvent e, ItemStack c, String t, String titlePrefix, String configPath, String kind) {
        // The name comes from the title; getPlayer resolves it to an online player or null.
        String name = t.replace(titlePrefix, "");
        Player tgt = Bukkit.getPlayer(name);

        // Back returns to the player menu while the target is online, otherwise to the main menu.
        if (e.getSlot() == 47 && isBack(c)) {
            if (tgt != null) later(p, () -> openPlayerManage(p, tgt));
            else later(p, () -> openMain(p));
            return;
        }

        // Paging buttons: prev at 45, next at 53, both ARROW material. Disambiguate from
        // the regular Back button above (which is at 47).
        if (e.getSlot() == 45 && c.getType() == Material.ARROW) {
            // The new page is clamped by openTemplates; if no player can be found under the name,
            // openTemplatesByKind opens nothing and the viewer is left with the menu closed.
            int pg = templatePages.getOrDefault(p.getUniqueId(), 0) - 1;
            later(p, () -> openTemplatesByKind(p, tgt != null ? tgt : Bukkit.getPlayerExact(name), kind, pg));
            return;
        }
        if (e.getSlot() == 53 && c.getType() == Material.ARROW) {
            int pg = templatePages.getOrDefault(p.getUniqueId(), 0) + 1;
            later(p, () -> openTemplatesByKind(p, tgt != null ? tgt : Bukkit.getPlayerExact(name), kind, pg));
            return;
        }

        // Custom / free text button at slot 51 opens a chat prompt instead of
        // applying a template directly. The admin types "<reason> | <time>"
        // (or just reason for warn/kick), which handleCustomTemplateInput then
        // turns into the matching command.
        if (e.getSlot() == 51 && c.getType() == Material.WRITABLE_BOOK) {
            // Stores e.g. "ban-custom:Steve"; the reply is parsed by handleCustomTemplateInput
            // with the name from the title as target.
            pendingInput.put(p.getUniqueId(), kind + "-custom:" + name);
            p.closeInventory();
            String prompt = (kind.equals("ban") || kind.equals("mute"))
                ? msg("GUI.AdminInputPromptCustomReasonDuration") : msg("GUI.AdminInputPromptCustomReason");
            p.sendMessage(prefix() + prompt);
            return;
        }

        // Remaining clicks are mapped back to a template id by display name; items that are not
        // templates find none and do nothing.
        String templateId = findTemplateId(configPath, e.getCurrentItem().getItemMeta().getDisplayName());
        if (templateId != null) {
            p.closeInventory();
            if (kind.equals("warn")) {
                String reason = plugin.getConfig().getString(configPath + "." + templateId + ".reason", "");
                // Warn templates pass their reason text to the warn command, while the other kinds
                // pass the template id itself, e.g. "ban Steve spam".
                Bukkit.dispatchCommand(p, "warn " + name + " " + reason);
            } else {
                Bukkit.dispatchCommand(p, kind + " " + name + " " + templateId);
            }
        }
    }

    // Dispatches to the right template menu for the given page number.
    private void openTemplatesByKind(Player viewer, Player target, String kind, int page) {
        // Arguments mirror the four public template openers, so the styling of a page matches the
        // first page.
        if (target == null) return;
        switch (kind) {
            case "ban":  openTemplates(viewer, target, "BanSystem.Templates", msg("GUI.AdminBanTplPrefix", viewer), Material.RED_WOOL, Material.RED_STAINED_GLASS_PANE, "ban", msg("GUI.AdminClickBan", viewer), page); break;
            case "kick": openTemplates(viewer, target, "KickSystem.Templates", msg("GUI.AdminKickTplPrefix", viewer), Material.ORANGE_WOOL, Material.ORANGE_STAINED_GLASS_PANE, "kick", msg("GUI.AdminClickKick", viewer), page); break;
            case "mute": openTemplates(viewer, target, "MuteSystem.Templates", msg("GUI.AdminMuteTplPrefix", viewer), Material.YELLOW_WOOL, Material.YELLOW_STAINED_GLASS_PANE, "mute", msg("GUI.AdminClickMute", viewer), page); break;
            case "warn": openTemplates(viewer, target, "WarnSystem.Templates", msg("GUI.AdminWarnTplPrefix", viewer), Material.MAGENTA_WOOL, Material.MAGENTA_STAINED_GLASS_PANE, "warn", msg("GUI.AdminClickWarn", viewer), page); break;
            default: break;
        }
    }

    /**
     * Applies a picked colour code: for "create:" it writes a new rank, for "edit:" it replaces an
     * existing rank's prefix.
     */
    private void applyColor(Player p, String purpose, char code) {
        FileConfiguration config = plugin.getConfig();
        if (purpose.startsWith("create:")) {
            String key = purpose.substring("create:".length());
            // Checked again because the key may have been taken between the name prompt and the
            // colour click.
            if (config.isSet("PrefixSystem.Ranks." + key)) { p.sendMessage(prefix() + msg("GUI.AdminRankAlreadyExists")); return; }
            // Example: key "vip" with code 'c' gives "&c&lVIP &8» &c". New ranks get permission
            // "muteessentials.rank.<key>", an empty suffix and priority 100.
            String prefixStr = "&" + code + "&l" + key.toUpperCase() + " &8» &" + code;
            config.set("PrefixSystem.Ranks." + key + ".permission", "muteessentials.rank." + key);
            config.set("PrefixSystem.Ranks." + key + ".prefix", prefixStr);
            config.set("PrefixSystem.Ranks." + key + ".suffix", "");
            config.set("PrefixSystem.Ranks." + key + ".priority", 100);
            plugin.saveConfig();
            plugin.reloadConfig();
            p.sendMessage(prefix() + msg("GUI.AdminRankCreated").replace("%RANK%", key));
            later(p, () -> openRankDetail(p, key));
        } else if (purpose.startsWith("edit:")) {
            String rankKey = purpose.substring("edit:".length());
            if (!config.isSet("PrefixSystem.Ranks." + rankKey)) { p.sendMessage(prefix() + msg("GUI.AdminRankNotFound")); return; }
            // The whole prefix is regenerated from the key, so any custom prefix text set earlier
            // is replaced.
            String prefixStr = "&" + code + "&l" + rankKey.toUpperCase() + " &8» &" + code;
            config.set("PrefixSystem.Ranks." + rankKey + ".prefix", prefixStr);
            plugin.saveConfig();
            plugin.reloadConfig();
            refreshOnlinePlayersWithRank(rankKey);
            p.sendMessage(prefix() + msg("GUI.AdminInputSaved").replace("%FIELD%", "Color"));
            later(p, () -> openRankDetail(p, rankKey));
        }
    }

    private void refreshOnlinePlayersWithRank(String rankKey) {
        // Read after the caller's reload, so the permission matches the saved config.
        String perm = plugin.getConfig().getString("PrefixSystem.Ranks." + rankKey + ".permission", "");
        for (Player online : getOnlineWithRank(rankKey, perm)) {
            plugin.getLoginListener().updatePlayerTabName(online);
        }
        // Only holders of the rank get a new TAB name, but the scoreboard refresh is not limited
        // to them.
        if (plugin.getScoreboardManager() != null) plugin.getScoreboardManager().refresh();
    }

    // Snapshots the current state of an inventory so changed() can compare against it on close.
    // Stores clones so later edits in the GUI can't alias the snapshot entries.
    private ItemStack[] snapshotOf(Inventory gui) {
        // One entry per GUI slot, cloned so later changes in the view do not alter the stored
        // copy.
        ItemStack[] snapshot = new ItemStack[gui.getSize()];
        for (int i = 0; i < snapshot.length; i++) {
            var it = gui.getItem(i);
            snapshot[i] = (it == null) ? null : it.clone();
        }
        return snapshot;
    }

    // True if the slot's current item differs from the snapshot taken at open-time (or no snapshot exists).
    private boolean changed(ItemStack[] before, Inventory gui, int slot) {
        // Without a snapshot every slot counts as changed and is written.
        if (before == null || slot >= before.length) return true;
        var now = gui.getItem(slot);
        var was = before[slot];
        // Null and AIR count as the same empty state: AIR before and null now is unchanged, an
        // item before and nothing now is changed.
        if (now == null || now.getType() == Material.AIR) return was != null && was.getType() != Material.AIR;
        // ItemStack.equals also compares amounts, so splitting a stack counts as a change.
        return !now.equals(was);
    }

    // Returns null for placeholder items in armor slots so the writeback can clear the actual equipment slot.
    private ItemStack armorOrNull(ItemStack item) {
        return isPlaceholder(item) ? null : item;
    }

    // Treat the gray / light-gray glass pane placeholders as "empty slot" — invsee slots without armor show those so the GUI isn't blank.
    private boolean isPlaceholder(ItemStack item) {
        // Any gray or light-gray pane counts as empty, so such a pane placed in an armor slot is
        // written back as an empty slot.
        return item == null || item.getType() == Material.LIGHT_GRAY_STAINED_GLASS_PANE || item.getType() == Material.GRAY_STAINED_GLASS_PANE;
    }

    // Reverses the template click by matching the colored display name back to its config-section ID.
    private String findTemplateId(String section, String displayName) {
        ConfigurationSection tpl = plugin.getConfig().getConfigurationSection(section);
        if (tpl == null) return null;
        for (String id : tpl.getKeys(false)) {
            String display = tpl.getString(id + ".display", "").replace("&", "§");
            // The first key in section order whose converted display text matches wins.
            if (display.equals(displayName)) return id;
        }
        return null;
    }

    // Resolves an online player from the head item's owning-player metadata — used by both Players and RankDetail views.
    private Player getTargetFromHead(ItemStack item) {
        // The owning player resolves to an online Player only while that player is online;
        // otherwise the result is null.
        if (item.getItemMeta() instanceof SkullMeta sm && sm.getOwningPlayer() != null)
            return sm.getOwningPlayer().getPlayer();
        return null;
    }

    // Builds the standard player head shown in lists — rank/client/ping/click hint baked into lore.
    private ItemStack playerHead(Player p) {
        // The head's owner is set to the player, which lets getTargetFromHead resolve clicks on
        // it.
        PrefixManager.RankData rank = plugin.getPrefixManager().getRealRank(p);
        String client = plugin.getClientDetector().getClientName(p.getUniqueId());
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta m = (SkullMeta) head.getItemMeta();
        m.setOwningPlayer(p);
        m.setDisplayName(msg("GUI.AdminPlayerHeadName").replace("%NAME%", p.getName()));
        m.setLore(List.of(
            msg("GUI.AdminPlayerHeadRank").replace("%RANK%", rank.prefix.replace("&", "§")),
            msg("GUI.AdminPlayerHeadClient").replace("%CLIENT%", client),
            msg("GUI.AdminPlayerHeadPing").replace("%PING%", String.valueOf(p.getPing())),
            "", msg("GUI.AdminPlayerHeadClick")));
        head.setItemMeta(m);
        return head;
    }

    /**
     * Reverses a rank button by rebuilding its "prefix KEY" display name for each configured rank;
     * the first key in section order that matches is returned.
     */
    private String findRank(String displayName) {
        ConfigurationSection r = plugin.getConfig().getConfigurationSection("PrefixSystem.Ranks");
        if (r == null) return null;
        for (String k : r.getKeys(false)) {
            String pfx = plugin.getConfig().getString("PrefixSystem.Ranks." + k + ".prefix", "").replace("&", "§");
            if (displayName.equals(pfx + " " + k.toUpperCase())) return k;
        }
        return null;
    }

    /**
     * A player counts for a rank when their real rank's permission equals perm; for "default" any
     * player with an empty permission counts as well. With an empty perm, players with an empty
     * permission are counted for that key too.
     */
    private List<Player> getOnlineWithRank(String key, String perm) {
        List<Player> r = new ArrayList<>();
        PrefixManager pm = plugin.getPrefixManager();
        for (Player o : Bukkit.getOnlinePlayers()) {
            PrefixManager.RankData rd = pm.getRealRank(o);
            if (key.equals("default") && rd.permission.isEmpty()) { r.add(o); continue; }
            if (rd.permission.equals(perm)) r.add(o);
        }
        return r;
    }

    /**
     * Counts only top-level keys; a missing section counts as 0.
     */
    private int countKeys(FileConfiguration c, String path) {
        ConfigurationSection s = c.getConfigurationSection(path);
        return s != null ? s.getKeys(false).size() : 0;
    }

    private String prefix() { return plugin.getMessages().get("General.Prefix"); }

    /**
     * Without a player the default language is used; titles go through the player overload because
     * onClick compares them per viewer.
     */
    private String msg(String key) {
        return plugin.getMessages().get(key);
    }
    private String msg(String key, Player p) {
        return plugin.getMessages().get(key, p);
    }
    /**
     * Any arrow counts as back; menus that also have page arrows check the slot as well.
     */
    private boolean isBack(ItemStack i) { return i != null && i.getType() == Material.ARROW; }

    /**
     * Compact toggle item without description or apply tag, using the same wool and name scheme as
     * toggleWithLore.
     */
    private ItemStack toggle(String name, boolean on) {
        return item(on ? Material.LIME_WOOL : Material.GRAY_WOOL, "§e" + name + " " + (on ? msg("GUI.AdminToggleOn") : msg("GUI.AdminToggleOff")), msg("GUI.AdminClickToggle"));
    }

    /**
     * Unlike the picker palette, '1' and '9' both give BLUE_WOOL and '4' and 'c' both give
     * RED_WOOL; format codes and unknown characters give LIGHT_GRAY_WOOL.
     */
    private Material woolForCode(char code) {
        return switch (code) {
            case '0' -> Material.BLACK_WOOL;       // Black
            case '1' -> Material.BLUE_WOOL;        // Dark blue
            case '2' -> Material.GREEN_WOOL;       // Dark green
            case '3' -> Material.CYAN_WOOL;        // Dark aqua
            case '4' -> Material.RED_WOOL;         // Dark red
            case '5' -> Material.PURPLE_WOOL;      // Dark purple
            case '6' -> Material.ORANGE_WOOL;      // Gold
            case '7' -> Material.LIGHT_GRAY_WOOL;  // Gray
            case '8' -> Material.GRAY_WOOL;        // Dark gray
            case '9' -> Material.BLUE_WOOL;        // Blue
            case 'a', 'A' -> Material.LIME_WOOL;        // Green
            case 'b', 'B' -> Material.LIGHT_BLUE_WOOL; // Aqua
            case 'c', 'C' -> Material.RED_WOOL;         // Red
            case 'd', 'D' -> Material.MAGENTA_WOOL;     // Light purple
            case 'e', 'E' -> Material.YELLOW_WOOL;      // Yellow
            case 'f', 'F' -> Material.WHITE_WOOL;       // White
            default -> Material.LIGHT_GRAY_WOOL;
        };
    }

    // Extracts the first & / § color code from a prefix and returns the matching wool block.
    private Material woolForPrefix(String rawPrefix) {
        // The loop stops one character early so charAt(i + 1) stays in range. Only the first
        // marker is used, even a format code: "&l&cADMIN" gives LIGHT_GRAY_WOOL here, while
        // woolForRankColor returns RED_WOOL for the same text.
        if (rawPrefix == null) return Material.LIGHT_GRAY_WOOL;
        for (int i = 0; i < rawPrefix.length() - 1; i++) {
            if (rawPrefix.charAt(i) == '&' || rawPrefix.charAt(i) == '§') {
                return woolForCode(rawPrefix.charAt(i + 1));
            }
        }
        return Material.LIGHT_GRAY_WOOL;
    }

    // Variant using the color-picker palette: returns the swatch of the first known color code in the prefix.
    private Material woolForRankColor(String prefix) {
        if (prefix == null) return Material.LIGHT_GRAY_WOOL;
        for (int i = 0; i < prefix.length() - 1; i++) {
            char c = prefix.charAt(i);
            if (c == '&' || c == '§') {
                // Lowercasing accepts "&C" as well as "&c"; codes outside the palette, such as
                // 'l', are skipped and the search continues.
                char code = Character.toLowerCase(prefix.charAt(i + 1));
                for (int j = 0; j < COLOR_CODES.length; j++) {
                    if (COLOR_CODES[j] == code) return COLOR_WOOLS[j];
                }
            }
        }
        return Material.LIGHT_GRAY_WOOL;
    }

    /**
     * Lore is set only when lines are given; fillers use the name " " so they show no visible
     * title.
     */
    private ItemStack item(Material m, String name, String... lore) {
        ItemStack i = new ItemStack(m); ItemMeta meta = i.getItemMeta();
        meta.setDisplayName(name);
        // List.of rejects null elements, so every lore line passed in must be non-null.
        if (lore.length > 0) meta.setLore(List.of(lore));
        i.setItemMeta(meta); return i;
    }

    /**
     * Example for 27 slots: 3 rows, so slots 0 to 8 and 18 to 26 are filled, plus 9 and 17 on the
     * middle row, leaving 10 to 16 free as innerSlots expects.
     */
    private void border(Inventory gui, int size, Material m) {
        ItemStack p = item(m, " ");
        int rows = size / 9;
        for (int i = 0; i < 9; i++) gui.setItem(i, p);
        for (int i = size - 9; i < size; i++) gui.setItem(i, p);
        for (int row = 1; row < rows - 1; row++) { gui.setItem(row * 9, p); gui.setItem(row * 9 + 8, p); }
    }
}
