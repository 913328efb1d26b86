/*
 * Builds and handles the chest menus of an auction house: a paged main list, a player's own
 * listings, an admin view of one seller's listings, and a mail box of items waiting to be claimed.
 * Every menu is created with a MenuHolder tagged "auction", and onClick uses that tag and then the
 * view title, or an adminViewing entry, to choose which handling applies. Each listing or mail
 * item shown carries its id in a trailing "#<id>" lore line, which extractListingId reads back
 * when it is clicked. Buying and selling take two steps: a click stores per-player pending state
 * with a 60-second deadline, and the player's next chat message confirms the purchase or gives the
 * price, after which AuctionHouse.buy or sell runs on the main thread. Menus are reopened through
 * the scheduler one or two ticks later rather than inside the click handler.
 */
package de.pririlor.muteessentials.module.auction;

import de.pririlor.muteessentials.MuteEssentials;
import de.pririlor.muteessentials.utils.MenuHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class AuctionGUI implements Listener {

    /**
     * Tag given to every MenuHolder made here; onClick ignores any top inventory that does not
     * carry it.
     */
    private static final String MENU_ID = "auction";

    private final MuteEssentials plugin;
    private final AuctionHouse ah;
    /**
     * Zero-based page each player last opened in the main menu, read by the previous and next
     * buttons to work out the page to open.
     */
    private final Map<UUID, Integer> playerPages = new ConcurrentHashMap<>();
    /**
     * How long a buy or sell prompt waits for its chat answer: 60,000 ms, i.e. 60 seconds.
     */
    private static final long PROMPT_TIMEOUT_MS = 60_000L;

    /**
     * Listing id a player was asked to confirm buying; onChat removes it on the player's next
     * message, whatever that message says.
     */
    private final Map<UUID, Long> pendingBuyConfirm = new ConcurrentHashMap<>();
    /**
     * Copy of the main-hand item taken when the sell button was clicked; the next chat message
     * supplies its price.
     */
    private final Map<UUID, ItemStack> pendingSellItem = new ConcurrentHashMap<>();
    /**
     * One deadline per player, shared by whichever buy or sell prompt is pending.
     */
    private final Map<UUID, Long> promptDeadline = new ConcurrentHashMap<>();
    /**
     * Admin UUID to the seller whose listings they are viewing. Having a key here is what marks
     * that admin's clicks as admin-view clicks, so onClose and onQuit remove it.
     */
    private final Map<UUID, UUID> adminViewing = new ConcurrentHashMap<>();

    /**
     * Listing slots per page: the top five rows of a 54-slot chest (5 × 9 = 45). This leaves the
     * bottom row, slots 45–53, for buttons.
     */
    private static final int PAGE_SIZE = 45;
    /**
     * Maps a listing's index on the page to its chest slot; here the mapping is one to one, 0 to
     * 44.
     */
    private static final int[] CONTENT_SLOTS = new int[PAGE_SIZE];
    static {
        for (int i = 0; i < PAGE_SIZE; i++) CONTENT_SLOTS[i] = i;
    }

    public AuctionGUI(MuteEssentials plugin, AuctionHouse ah) {
        this.plugin = plugin;
        this.ah = ah;
    }

    /**
     * The page is zero-based and the title shows page + 1. The database offset is page × 45, so
     * page 2 asks for listings from offset 90. There is no upper bound: paging past the end shows
     * an empty grid.
     */
    public void openMain(Player player, int page) {
        String title = color(plugin.getMessages().get("Auction.Title", player)) + " (" + (page + 1) + ")";
        Inventory gui = menu(54, title);

        // Stored before the menu opens so that the prev and next clicks in onClick step from this
        // page.
        playerPages.put(player.getUniqueId(), page);

        List<AuctionListing> listings = ah.getDatabase().listAll(PAGE_SIZE, page * PAGE_SIZE);
        for (int i = 0; i < listings.size() && i < PAGE_SIZE; i++) {
            AuctionListing l = listings.get(i);
            gui.setItem(CONTENT_SLOTS[i], displayItem(l, player.getUniqueId().equals(l.sellerUuid()), player));
        }

        gui.setItem(45, btn(Material.ARROW, color(plugin.getMessages().get("Auction.PrevPage", player))));
        gui.setItem(49, btn(Material.HOPPER, color(plugin.getMessages().get("Auction.MyListings", player))));
        // The mail count chooses the button icon (a chest minecart when there is mail) and fills
        // %COUNT% in its label.
        int mailCount = ah.getDatabase().mailCount(player.getUniqueId());
        gui.setItem(50, btn(mailCount > 0 ? Material.CHEST_MINECART : Material.MINECART,
                color(plugin.getMessages().get("Auction.Mail", player).replace("%COUNT%", String.valueOf(mailCount)))));
        gui.setItem(52, btn(Material.EMERALD, color(plugin.getMessages().get("Auction.SellHand", player))));
        gui.setItem(53, btn(Material.ARROW, color(plugin.getMessages().get("Auction.NextPage", player))));

        player.openInventory(gui);
    }

    /**
     * Shows at most the first 45 of the player's listings, with no paging. Each is drawn as the
     * player's own listing, so its lore offers right-click cancelling.
     */
    public void openMyListings(Player player) {
        String title = color(plugin.getMessages().get("Auction.MyListingsTitle", player));
        Inventory gui = menu(54, title);

        List<AuctionListing> listings = ah.getDatabase().listBySeller(player.getUniqueId());
        for (int i = 0; i < listings.size() && i < PAGE_SIZE; i++)
            gui.setItem(CONTENT_SLOTS[i], displayItem(listings.get(i), true, player));

        gui.setItem(49, btn(Material.ARROW, color(plugin.getMessages().get("Auction.Back", player))));
        player.openInventory(gui);
    }

    public void openAdminListings(Player admin, UUID targetUuid, String targetName) {
        String title = color(plugin.getMessages().get("Auction.AdminViewTitle", admin)
                .replace("%PLAYER%", targetName));
        // The title is cut to 32 characters, so a long player name may be truncated.
        if (title.length() > 32) title = title.substring(0, 32);
        Inventory gui = menu(54, title);

        List<AuctionListing> listings = ah.getDatabase().listBySeller(targetUuid);
        // With no listings, the admin only gets a message: no menu opens and adminViewing is not
        // set.
        if (listings.isEmpty()) {
            admin.sendMessage(plugin.getMessages().getWithPrefix("Auction.AdminNoListings", admin)
                    .replace("%PLAYER%", targetName));
            return;
        }

        for (int i = 0; i < listings.size() && i < PAGE_SIZE; i++) {
            AuctionListing l = listings.get(i);
            // A listing whose item is null is shown as a barrier placeholder so it still takes its
            // slot.
            if (l.item() == null) {
                gui.setItem(CONTENT_SLOTS[i], brokenListing(l, admin));
                continue;
            }
            ItemStack display = l.item().clone();
            ItemMeta meta = display.getItemMeta();
            if (meta != null) {
                List<String> lore = meta.hasLore() ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
                lore.add(" ");
                lore.add(color(plugin.getMessages().get("Auction.LorePrice", admin)
                        .replace("%PRICE%", ah.formatMoney(l.price()))));
                lore.add(color(plugin.getMessages().get("Auction.LoreSeller", admin)
                        .replace("%PLAYER%", l.sellerName())));
                long left = l.expiresAt() - System.currentTimeMillis();
                lore.add(color(plugin.getMessages().get("Auction.LoreExpiry", admin)
                        .replace("%TIME%", formatDuration(left))));
                lore.add(" ");
                lore.add(color(plugin.getMessages().get("Auction.LoreAdminCancel", admin)));
                // The id tag is added last, after the item's own lore, which is where
                // extractListingId looks first.
                lore.add("§8#" + l.id());
                meta.setLore(lore);
                display.setItemMeta(meta);
            }
            gui.setItem(CONTENT_SLOTS[i], display);
        }

        gui.setItem(49, btn(Material.ARROW, color(plugin.getMessages().get("Auction.Back", admin))));
        admin.openInventory(gui);
        // Set after openInventory because opening the menu closes any inventory already open, and
        // onClose clears this entry for that close.
        adminViewing.put(admin.getUniqueId(), targetUuid);
    }

    public void openMail(Player player) {
        String title = color(plugin.getMessages().get("Auction.MailTitle", player));
        Inventory gui = menu(54, title);

        // The first element of each long[] is the mail id. peekMail reads an item for preview
        // without claiming it. A null preview leaves its slot empty but still uses up its index.
        List<long[]> mails = ah.getDatabase().listMailIds(player.getUniqueId());
        for (int i = 0; i < mails.size() && i < PAGE_SIZE; i++) {
            long id = mails.get(i)[0];
            ItemStack previewItem = ah.getDatabase().peekMail(id, player.getUniqueId());
            if (previewItem == null) continue;
            ItemStack tagged = previewItem.clone();
            ItemMeta meta = tagged.getItemMeta();
            if (meta != null) {
                List<String> lore = meta.hasLore() ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
                lore.add(" ");
                lore.add(color(plugin.getMessages().get("Auction.MailClickClaim", player)));
                lore.add("§8#" + id);
                meta.setLore(lore);
                tagged.setItemMeta(meta);
            }
            gui.setItem(CONTENT_SLOTS[i], tagged);
        }

        gui.setItem(49, btn(Material.ARROW, color(plugin.getMessages().get("Auction.Back", player))));
        player.openInventory(gui);
    }

    /**
     * Barrier used wherever a listing has no item; its lore names the listing id so it can still
     * be identified.
     */
    private ItemStack brokenListing(AuctionListing l, Player player) {
        ItemStack broken = new ItemStack(Material.BARRIER);
        ItemMeta meta = broken.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(plugin.getMessages().get("Auction.BrokenListing", player));
            meta.setLore(List.of(plugin.getMessages().get("Auction.BrokenListingLore", player)
                    .replace("%ID%", String.valueOf(l.id()))));
            broken.setItemMeta(meta);
        }
        return broken;
    }

    /**
     * Works on a clone, so the lore added for display goes only on the copy and not on the item
     * held by the listing. isOwn picks the action lines: cancel by right-click for the seller, buy
     * by click for everyone else.
     */
    private ItemStack displayItem(AuctionListing l, boolean isOwn, Player player) {
        if (l.item() == null) return brokenListing(l, player);
        ItemStack display = l.item().clone();
        ItemMeta meta = display.getItemMeta();
        if (meta != null) {
            List<String> lore = meta.hasLore() ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
            lore.add(" ");
            lore.add(color(plugin.getMessages().get("Auction.LorePrice", player)
                    .replace("%PRICE%", ah.formatMoney(l.price()))));
            lore.add(color(plugin.getMessages().get("Auction.LoreSeller", player)
                    .replace("%PLAYER%", l.sellerName())));
            // Negative for a listing past its expiry; formatDuration then shows "0s".
            long left = l.expiresAt() - System.currentTimeMillis();
            lore.add(color(plugin.getMessages().get("Auction.LoreExpiry", player)
                    .replace("%TIME%", formatDuration(left))));
            lore.add(" ");
            if (isOwn) {
                lore.add(color(plugin.getMessages().get("Auction.LoreOwn", player)));
                lore.add(color(plugin.getMessages().get("Auction.LoreRightClickCancel", player)));
            } else {
                lore.add(color(plugin.getMessages().get("Auction.LoreClickBuy", player)));
            }
            lore.add("§8#" + l.id());
            meta.setLore(lore);
            display.setItemMeta(meta);
        }
        return display;
    }

    /**
     * The holder is attached after the inventory is created, because the inventory is built with
     * the holder and the holder then needs the inventory.
     */
    private Inventory menu(int size, String title) {
        MenuHolder holder = new MenuHolder(MENU_ID);
        Inventory inventory = Bukkit.createInventory(holder, size, title);
        holder.attach(inventory);
        return inventory;
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        // The holder tag screens out other plugins' menus; the title checks below then tell the
        // four auction menus apart.
        if (!MenuHolder.isMenu(event.getView().getTopInventory(), MENU_ID)) return;
        String title = event.getView().getTitle();
        if (!(event.getWhoClicked() instanceof Player player)) return;
        // When the player has an admin view open, it wins: the three title checks are forced
        // false. The main title is matched with startsWith because a page suffix follows it.
        boolean isAdminView = adminViewing.containsKey(player.getUniqueId());
        boolean isAuction = !isAdminView && title.startsWith(color(plugin.getMessages().get("Auction.Title", player)));
        boolean isMyListings = !isAdminView && title.equals(color(plugin.getMessages().get("Auction.MyListingsTitle", player)));
        boolean isMail = !isAdminView && title.equals(color(plugin.getMessages().get("Auction.MailTitle", player)));
        if (!isAuction && !isMyListings && !isMail && !isAdminView) return;

        // Cancelled before the empty-slot and bottom-inventory checks, so while an auction menu is
        // open no click moves items, even clicks in the player's own inventory.
        event.setCancelled(true);

        ItemStack clicked = event.getCurrentItem();
        if (clicked == null || clicked.getType() == Material.AIR) return;
        // Only clicks in the menu itself act; the player's own inventory stays inert.
        if (event.getClickedInventory() != event.getView().getTopInventory()) return;

        // Raw slots 0–53 belong to the top chest, so the button numbers match the slots used when
        // the menu was built.
        int slot = event.getRawSlot();

        if (isAuction) {
            if (slot == 45) {
                // Clamped at 0, so on the first page "previous" reopens page 0.
                int page = Math.max(0, playerPages.getOrDefault(player.getUniqueId(), 0) - 1);
                // Deferred by one tick so the menu switch happens after this click event has
                // finished.
                Bukkit.getScheduler().runTaskLater(plugin, () -> openMain(player, page), 1L);
                return;
            }
            if (slot == 49) {
                Bukkit.getScheduler().runTaskLater(plugin, () -> openMyListings(player), 1L);
                return;
            }
            if (slot == 50) {
                Bukkit.getScheduler().runTaskLater(plugin, () -> openMail(player), 1L);
                return;
            }
            if (slot == 52) {
                ItemStack hand = player.getInventory().getItemInMainHand();
                if (hand == null || hand.getType() == Material.AIR) {
                    player.sendMessage(plugin.getMessages().getWithPrefix("Auction.NeedItemInHand", player));
                    return;
                }
                // Only a clone is stored and the hand is not changed here; that clone is what
                // ah.sell later receives.
                pendingSellItem.put(player.getUniqueId(), hand.clone());
                promptDeadline.put(player.getUniqueId(), System.currentTimeMillis() + PROMPT_TIMEOUT_MS);
                player.closeInventory();
                player.sendMessage(plugin.getMessages().getWithPrefix("Auction.SellPrompt", player));
                return;
            }
            if (slot == 53) {
                // Not capped; paging past the last listing opens an empty page.
                int page = playerPages.getOrDefault(player.getUniqueId(), 0) + 1;
                Bukkit.getScheduler().runTaskLater(plugin, () -> openMain(player, page), 1L);
                return;
            }
            // The player's own listings are ignored here, and a listing with no item reports that
            // it is gone. Otherwise the buy is made pending and the menu closes so that the
            // confirmation can be typed in chat.
            if (slot < PAGE_SIZE) {
                long id = extractListingId(clicked);
                if (id < 0) return;
                AuctionListing listing = ah.getDatabase().getById(id);
                if (listing == null) return;
                if (listing.sellerUuid().equals(player.getUniqueId())) return;
                if (listing.item() == null) {
                    player.sendMessage(plugin.getMessages().getWithPrefix("Auction.ListingGone", player));
                    return;
                }

                pendingBuyConfirm.put(player.getUniqueId(), id);
                promptDeadline.put(player.getUniqueId(), System.currentTimeMillis() + PROMPT_TIMEOUT_MS);
                player.closeInventory();
                player.sendMessage(plugin.getMessages().getWithPrefix("Auction.BuyPrompt", player)
                        .replace("%ITEM%", itemName(listing.item()))
                        .replace("%PRICE%", ah.formatMoney(listing.price())));
            }
        } else if (isMyListings) {
            if (slot == 49) {
                Bukkit.getScheduler().runTaskLater(plugin, () -> openMain(player, 0), 1L);
                return;
            }
            // Needs a right-click. The seller is checked again against the database record rather
            // than trusted from the lore. The menu is rebuilt two ticks later so the cancelled
            // listing has disappeared.
            if (slot < PAGE_SIZE && event.getClick().isRightClick()) {
                long id = extractListingId(clicked);
                if (id < 0) return;
                AuctionListing listing = ah.getDatabase().getById(id);
                if (listing == null || !listing.sellerUuid().equals(player.getUniqueId())) return;
                ah.cancelListing(player, listing);
                Bukkit.getScheduler().runTaskLater(plugin, () -> openMyListings(player), 2L);
            }
        } else if (isAdminView) {
            // Back just closes the view; onClose then clears adminViewing.
            if (slot == 49) {
                player.closeInventory();
                return;
            }
            if (slot < PAGE_SIZE && event.getClick().isRightClick()) {
                // The permission is checked at click time, for each cancel attempt.
                if (!player.hasPermission("muteessentials.auction.admin")) {
                    player.sendMessage(plugin.getMessages().getWithPrefix("General.NoPermission", player));
                    return;
                }
                long id = extractListingId(clicked);
                if (id < 0) return;
                AuctionListing listing = ah.getDatabase().getById(id);
                if (listing == null) return;
                if (listing.item() == null) {
                    player.sendMessage(plugin.getMessages().getWithPrefix("Auction.ListingGone", player));
                    return;
                }
                // getName can be null for a player the server has no name for; "?" is shown
                // instead.
                OfflinePlayer owner = Bukkit.getOfflinePlayer(listing.sellerUuid());
                // Mail is added only when this call actually deleted the listing, so if the delete
                // is refused, nothing is mailed and the admin gets no message.
                if (!ah.getDatabase().deleteListing(id)) return;
                ah.getDatabase().addMail(listing.sellerUuid(), listing.item());
                player.sendMessage(plugin.getMessages().getWithPrefix("Auction.AdminCancelled", player)
                        .replace("%PLAYER%", owner.getName() == null ? "?" : owner.getName()));
                Bukkit.getScheduler().runTaskLater(plugin,
                        () -> openAdminListings(player, listing.sellerUuid(),
                                owner.getName() == null ? "?" : owner.getName()), 2L);
            }
        } else if (isMail) {
            if (slot == 49) {
                Bukkit.getScheduler().runTaskLater(plugin, () -> openMain(player, 0), 1L);
                return;
            }
            if (slot < PAGE_SIZE) {
                long id = extractListingId(clicked);
                if (id < 0) return;
                // takeMail returns null when the mail is no longer there, for instance when it was
                // already claimed, and that is reported as gone.
                ItemStack item = ah.getDatabase().takeMail(id, player.getUniqueId());
                if (item == null) {
                    player.sendMessage(plugin.getMessages().getWithPrefix("Auction.ListingGone", player));
                    return;
                }
                // addItem returns the stacks that did not fit, and those are dropped at the
                // player's feet.
                player.getInventory().addItem(item).values()
                        .forEach(leftover -> player.getWorld().dropItemNaturally(player.getLocation(), leftover));
                player.sendMessage(plugin.getMessages().getWithPrefix("Auction.MailClaimed", player));
                Bukkit.getScheduler().runTaskLater(plugin, () -> openMail(player), 2L);
            }
        }
    }

    /**
     * LOWEST priority makes this run before other chat listeners, so the answer is cancelled
     * before they act on it. The chat event is asynchronous, which is why the maps are concurrent
     * and buy and sell are handed to the main thread with runTask.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncPlayerChatEvent event) {
        Player p = event.getPlayer();
        Long buyId = pendingBuyConfirm.remove(p.getUniqueId());
        ItemStack sellItem = pendingSellItem.remove(p.getUniqueId());
        // All three entries are removed on any message, so one message settles the prompt, even
        // one that has expired.
        Long deadline = promptDeadline.remove(p.getUniqueId());

        // When the deadline has passed, the message is not cancelled and passes through as normal
        // chat.
        if (deadline != null && System.currentTimeMillis() > deadline) return;

        if (buyId != null) {
            event.setCancelled(true);
            String msg = event.getMessage().trim().toLowerCase();
            String confirmKeywords = plugin.getMessages().get("Auction.ConfirmKeywords", p);
            boolean confirmed = false;
            // The confirm words come from the messages file as a comma-separated list and are
            // compared trimmed and ignoring case; any other reply cancels the purchase.
            for (String kw : confirmKeywords.split(",")) {
                if (msg.equalsIgnoreCase(kw.trim())) { confirmed = true; break; }
            }
            if (confirmed) {
                long id = buyId;
                Bukkit.getScheduler().runTask(plugin, () -> ah.buy(p, id));
            } else {
                p.sendMessage(plugin.getMessages().getWithPrefix("Auction.Cancelled", p));
            }
            return;
        }

        // When a buy was pending, the return above has already run, so a sell item stored at the
        // same time is dropped. Replies: "-" or "cancel" abort, "12.5" gives price 12.5, and "abc"
        // gives InvalidPrice.
        if (sellItem != null) {
            event.setCancelled(true);
            String msg = event.getMessage().trim();
            if (msg.equalsIgnoreCase("-") || msg.equalsIgnoreCase("cancel")) {
                p.sendMessage(plugin.getMessages().getWithPrefix("Auction.Cancelled", p));
                return;
            }
            double price;
            try {
                price = Double.parseDouble(msg);
            } catch (NumberFormatException ex) {
                p.sendMessage(plugin.getMessages().getWithPrefix("Auction.InvalidPrice", p));
                return;
            }
            Bukkit.getScheduler().runTask(plugin, () -> ah.sell(p, sellItem, price));
        }
    }

    // The id is stored in a lore line of the form "#<id>", added after the item's own lore, so the
    // lines are read from the last.
    private long extractListingId(ItemStack item) {
        // Returns -1 when there is no lore or no line parses. A line that starts with "#" but does
        // not parse is skipped and the search goes on upward.
        if (item == null || !item.hasItemMeta() || !item.getItemMeta().hasLore()) return -1;
        List<String> lore = item.getItemMeta().getLore();
        if (lore == null) return -1;
        for (int i = lore.size() - 1; i >= 0; i--) {
            String stripped = ChatColor.stripColor(lore.get(i));
            if (stripped != null && stripped.startsWith("#")) {
                try { return Long.parseLong(stripped.substring(1)); } catch (NumberFormatException ignored) {}
            }
        }
        return -1;
    }

    /**
     * Uses the custom display name when there is one, else the material name in lower case with
     * spaces, e.g. DIAMOND_SWORD becomes "diamond sword".
     */
    private String itemName(ItemStack item) {
        if (item.hasItemMeta() && item.getItemMeta().hasDisplayName())
            return item.getItemMeta().getDisplayName();
        return item.getType().name().toLowerCase().replace("_", " ");
    }

    /**
     * Shows only the largest whole unit, rounded down. For example, 90,061,000 ms is 90,061 s,
     * which gives 1 day, "1d"; 5,400,000 ms gives "1h"; 59,999 ms gives "59s".
     */
    private String formatDuration(long ms) {
        if (ms <= 0) return "0s";
        long seconds = ms / 1000;
        long days = seconds / 86400; if (days > 0) return days + "d";
        long hours = seconds / 3600; if (hours > 0) return hours + "h";
        long minutes = seconds / 60; if (minutes > 0) return minutes + "m";
        return seconds + "s";
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        // Any inventory close by a player clears their admin-view entry, whatever menu it was.
        if (event.getPlayer() instanceof Player p) adminViewing.remove(p.getUniqueId());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Drops every bit of per-player state, so a prompt left open is not answered by chat after
        // the player rejoins.
        UUID uuid = event.getPlayer().getUniqueId();
        playerPages.remove(uuid);
        pendingBuyConfirm.remove(uuid);
        pendingSellItem.remove(uuid);
        promptDeadline.remove(uuid);
        adminViewing.remove(uuid);
    }

    private ItemStack btn(Material mat, String name) {
        ItemStack it = new ItemStack(mat);
        ItemMeta m = it.getItemMeta();
        if (m != null) { m.setDisplayName(name); it.setItemMeta(m); }
        return it;
    }

    /**
     * Turns every "&" into the section sign, including any literal ampersand in the text.
     */
    private String color(String s) { return s.replace("&", "§"); }
}
