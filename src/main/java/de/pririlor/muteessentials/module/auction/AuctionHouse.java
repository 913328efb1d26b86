package de.pririlor.muteessentials.module.auction;

import de.pririlor.muteessentials.MuteEssentials;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Business logic of the auction house.
 *
 * <h3>Transaction model</h3>
 * The database is the source of truth. Every state change first claims its piece of state
 * (deleting the listing, or a balance withdrawal) and only then moves the item or money. When a
 * later step fails, the change is compensated where possible: the listing is put back, the item is
 * delivered to the relevant mailbox, or the money is refunded.
 */
public class AuctionHouse {

  private final MuteEssentials plugin;
  private final AuctionDatabase database;
  private AuctionGUI gui;
  private org.bukkit.scheduler.BukkitTask expirySweep;

  public AuctionHouse(MuteEssentials plugin) {
    this.plugin = plugin;
    this.database = new AuctionDatabase(plugin, new File(plugin.getDataFolder(), "modules/Auction"));
  }

  public void enable() {
    this.database.init();
    this.gui = new AuctionGUI(this.plugin, this);
    Bukkit.getPluginManager().registerEvents(this.gui, this.plugin);

    // 20 ticks per second × 60 × 5 = 6000 ticks. The first sweep runs one interval after enable,
    // not at once. It runs off the main thread, and processExpired only calls the database.
    long interval = 20L * 60L * 5L; // 5 minutes
    this.expirySweep = Bukkit.getScheduler().runTaskTimerAsynchronously(this.plugin, this::processExpired, interval, interval);
  }

  public void disable() {
    org.bukkit.event.HandlerList.unregisterAll(this.gui);
    this.expirySweep.cancel();
    this.database.close();
  }

  public AuctionDatabase getDatabase() {
    return this.database;
  }

  public AuctionGUI getGui() {
    return this.gui;
  }

  public void openMain(Player player) {
    this.gui.openMain(player, 0);
  }

  // ---------------------------------------------------------------- selling

  /**
   * Lists the item in the seller's main hand if it still matches the given item.
   */
  public void sell(Player seller, ItemStack item, double price) {
    if (item == null || item.getType() == Material.AIR) {
      seller.sendMessage(this.plugin.getMessages().getWithPrefix("Auction.NeedItemInHand", seller));
      return;
    }

    double minPrice = this.plugin.getConfig().getDouble("Auction.MinPrice", 1.0D);
    double maxPrice = this.plugin.getConfig().getDouble("Auction.MaxPrice", 1_000_000D);
    // NaN fails every comparison, so without the isFinite check it would pass both range checks.
    // Infinities are rejected here too.
    if (!Double.isFinite(price) || price < minPrice || price > maxPrice) {
      seller.sendMessage(this.plugin.getMessages().getWithPrefix("Auction.PriceOutOfRange", seller)
          .replace("%MIN%", formatMoney(minPrice))
          .replace("%MAX%", formatMoney(maxPrice)));
      return;
    }

    int maxListings = this.plugin.getConfig().getInt("Auction.MaxListingsPerPlayer", 5);
    int current = this.database.countActiveBySeller(seller.getUniqueId());
    // A negative count means the database query failed; that is treated differently from a full
    // quota.
    if (current < 0) {
      seller.sendMessage(this.plugin.getMessages().getWithPrefix("Auction.DatabaseError", seller));
      return;
    }
    if (current >= maxListings) {
      seller.sendMessage(this.plugin.getMessages().getWithPrefix("Auction.TooManyListings", seller)
          .replace("%MAX%", String.valueOf(maxListings)));
      return;
    }

    ItemStack hand = seller.getInventory().getItemInMainHand();
    // The hand is read again because it may have changed since the item was chosen. isSimilar
    // ignores amount, so a listing of 16 against a hand holding 10 is rejected here.
    if (hand == null || !hand.isSimilar(item) || hand.getAmount() < item.getAmount()) {
      seller.sendMessage(this.plugin.getMessages().getWithPrefix("Auction.ItemChanged", seller));
      return;
    }

    double fee = this.plugin.getConfig().getDouble("Auction.ListFee", 10.0D);
    // A fee of zero or less never calls the economy. A failed withdrawal returns before the
    // inventory is touched.
    if (fee > 0 && !this.plugin.getEconomy().withdraw(seller.getUniqueId(), fee, seller.getName())) {
      seller.sendMessage(this.plugin.getMessages().getWithPrefix("Auction.ListFeeTooExpensive", seller)
          .replace("%FEE%", formatMoney(fee)));
      return;
    }

    // Take the item from the hand only after the fee is paid.
    hand.setAmount(hand.getAmount() - item.getAmount());
    // An amount of 0 clears the slot instead of leaving an empty stack in the hand.
    seller.getInventory().setItemInMainHand(hand.getAmount() == 0 ? null : hand);

    // The default of 48 hours gives 48 × 3,600,000 = 172,800,000 ms.
    long durationMs = this.plugin.getConfig().getLong("Auction.DurationHours", 48L) * 3_600_000L;
    long id = this.database.createListing(
        seller.getUniqueId(), seller.getName(), item, price, durationMs);

    // A negative id means createListing failed and nothing was stored; the item and fee were
    // already taken.
    if (id < 0) {
      // Compensation: give the item (and the fee) back to the player.
      giveOrDrop(seller, item);
      if (fee > 0 && !this.plugin.getEconomy().deposit(seller.getUniqueId(), fee, seller.getName())) {
        this.plugin.getLogger().severe("Auction fee refund failed: seller " + seller.getName()
            + " lost the listing fee " + fee);
      }
      seller.sendMessage(this.plugin.getMessages().getWithPrefix("Auction.ListFailed", seller));
      return;
    }

    seller.sendMessage(this.plugin.getMessages().getWithPrefix("Auction.Listed", seller)
        .replace("%ITEM%", itemName(item))
        .replace("%PRICE%", formatMoney(price))
        .replace("%FEE%", formatMoney(fee)));
  }

  // ---------------------------------------------------------------- buying

  /**
   * Buys the given listing. The listing is claimed first, then the buyer pays, then the seller
   * is paid, and only then is the item handed over. Failures after the claim restore the listing
   * or refund the buyer where possible.
   */
  public void buy(Player buyer, long listingId) {
    AuctionListing listing = this.database.getById(listingId);
    if (listing == null) {
      buyer.sendMessage(this.plugin.getMessages().getWithPrefix("Auction.ListingGone", buyer));
      return;
    }
    if (listing.sellerUuid().equals(buyer.getUniqueId())) {
      buyer.sendMessage(this.plugin.getMessages().getWithPrefix("Auction.CantBuyOwn", buyer));
      return;
    }
    if (listing.item() == null) {
      // Unreadable stored data: the listing stays untouched.
      this.plugin.getLogger().severe("Auction listing " + listingId
          + " has unreadable item data, refusing sale.");
      buyer.sendMessage(this.plugin.getMessages().getWithPrefix("Auction.ListingGone", buyer));
      return;
    }
    if (listing.expiresAt() <= System.currentTimeMillis()) {
      // The expiry sweeper may not have run yet, so check the deadline directly.
      buyer.sendMessage(this.plugin.getMessages().getWithPrefix("Auction.ListingGone", buyer));
      return;
    }
    // This only rejects early. Balances can change before the claim, so the withdrawal below still
    // decides.
    if (this.plugin.getEconomy().getBalance(buyer.getUniqueId()) < listing.price()) {
      buyer.sendMessage(this.plugin.getMessages().getWithPrefix("Auction.NotEnoughMoney", buyer)
          .replace("%PRICE%", formatMoney(listing.price())));
      return;
    }

    // Claim the listing. Only one buyer can succeed — everyone else "lost the race".
    if (!this.database.deleteListing(listingId)) {
      buyer.sendMessage(this.plugin.getMessages().getWithPrefix("Auction.ListingGone", buyer));
      return;
    }

    // Charge the buyer.
    if (!this.plugin.getEconomy().withdraw(buyer.getUniqueId(), listing.price(), buyer.getName())) {
      // Restore the listing (or mail the item back) before doing anything else.
      returnToSeller(listing, "the buyer could not be charged");
      buyer.sendMessage(this.plugin.getMessages().getWithPrefix("Auction.NotEnoughMoney", buyer)
          .replace("%PRICE%", formatMoney(listing.price())));
      return;
    }

    // Pay the seller. If this fails the buyer is refunded.
    if (!depositSeller(listing.sellerUuid(), listing.price())) {
      // If the refund also fails, control falls through to delivery, so a buyer who paid still
      // gets the item.
      if (!this.plugin.getEconomy().deposit(buyer.getUniqueId(), listing.price(), buyer.getName())) {
        // The refund failed too: keep the item with the buyer and make the loss visible.
        this.plugin.getLogger().severe("Auction payout failed: seller " + listing.sellerUuid()
            + " did not receive " + listing.price() + " from buyer " + buyer.getName()
            + ", and the refund failed as well. The buyer keeps the item.");
      } else {
        // The buyer has their money back, so the item goes back to the seller as a listing or as
        // mail.
        returnToSeller(listing, "the seller could not be paid");
        buyer.sendMessage(this.plugin.getMessages().getWithPrefix("Auction.SaleFailed", buyer));
        return;
      }
    }

    // Deliver the item to the buyer (inventory or mail).
    deliver(buyer, listing.item().clone());

    buyer.sendMessage(this.plugin.getMessages().getWithPrefix("Auction.Bought", buyer)
        .replace("%ITEM%", itemName(listing.item()))
        .replace("%PRICE%", formatMoney(listing.price())));

    // Offline sellers get no notice; the payout has already been made.
    Player seller = Bukkit.getPlayer(listing.sellerUuid());
    if (seller != null && seller.isOnline()) {
      seller.sendMessage(this.plugin.getMessages().getWithPrefix("Auction.Sold", seller)
          .replace("%ITEM%", itemName(listing.item()))
          .replace("%PRICE%", formatMoney(listing.price()))
          .replace("%PLAYER%", buyer.getName()));
    }
  }

  /**
   * Cancels a listing and returns the item to the seller (inventory, or mailbox if it is full).
   * The listing row is claimed first, so the item is returned exactly once.
   */
  public void cancelListing(Player player, AuctionListing listing) {
    if (!listing.sellerUuid().equals(player.getUniqueId())) {
      return; // Not the seller — silently ignore.
    }
    if (listing.item() == null) {
      this.plugin.getLogger().severe("Auction listing " + listing.id()
          + " has unreadable item data, refusing to cancel.");
      return;
    }
    // The row is claimed before the item is handed back, so a concurrent buy or expiry sweep
    // cannot hand it out as well.
    if (!this.database.deleteListing(listing.id())) {
      return; // already bought, expired or processed
    }
    // addItem returns the stacks that did not fit; the map is empty when everything fit.
    HashMap<Integer, ItemStack> leftover = player.getInventory().addItem(listing.item().clone());
    if (!leftover.isEmpty()) {
      for (ItemStack rest : leftover.values()) {
        this.database.addMail(player.getUniqueId(), rest);
      }
      player.sendMessage(this.plugin.getMessages().getWithPrefix("Auction.CancelledToMail", player));
    } else {
      player.sendMessage(this.plugin.getMessages().getWithPrefix("Auction.CancelledReturned", player));
    }
  }

  /**
   * A row is mailed to the seller only if this call removed it. A listing bought or cancelled
   * meanwhile is skipped.
   */
  private void processExpired() {
    List<AuctionListing> expired = this.database.expiredListings();
    for (AuctionListing l : expired) {
      if (l.item() == null) {
        // Unreadable data must not drive the sweeper: skip the row and keep it for inspection.
        this.plugin.getLogger().severe("Expired auction listing " + l.id()
            + " has unreadable item data, keeping it for inspection.");
        continue;
      }
      if (this.database.deleteListing(l.id())) {
        this.database.addMail(l.sellerUuid(), l.item());
      }
    }
  }

  // ---------------------------------------------------------------- delivery

  private void deliver(Player buyer, ItemStack item) {
    // The item is in the mailbox before any inventory work, so it persists if the inventory step
    // does not finish. A negative id means storing failed.
    long mailId = this.database.addMail(buyer.getUniqueId(), item);
    if (mailId < 0) {
      // Database failure: keep the item with the player instead of losing it.
      this.plugin.getLogger().severe("Auction delivery could not be stored for " + buyer.getName()
          + ", handing the item over directly.");
      giveOrDrop(buyer, item);
      return;
    }
    // firstEmpty is -1 with no free slot. Partial stacks are not tried, so the item stays in mail.
    if (buyer.getInventory().firstEmpty() < 0) {
      buyer.sendMessage(this.plugin.getMessages().getWithPrefix("Auction.BoughtToMail", buyer));
      return;
    }

    // The item is stored in the mailbox first and only taken out when the inventory has a free
    // slot. If it is already gone from the mail, the buyer is pointed to the mailbox.
    ItemStack fromMail = this.database.takeMail(mailId, buyer.getUniqueId());
    if (fromMail == null) {
      buyer.sendMessage(this.plugin.getMessages().getWithPrefix("Auction.BoughtToMail", buyer));
      return;
    }
    HashMap<Integer, ItemStack> leftover = buyer.getInventory().addItem(fromMail);
    for (ItemStack rest : leftover.values()) {
      // Cannot normally happen, but the rest goes back into the mailbox instead of being lost.
      this.database.addMail(buyer.getUniqueId(), rest);
      buyer.sendMessage(this.plugin.getMessages().getWithPrefix("Auction.BoughtToMail", buyer));
    }
  }

  private void returnToSeller(AuctionListing listing, String reason) {
    // Restoring the listing is tried first. Mail is the fallback only when the row cannot be put
    // back.
    if (this.database.restoreListing(listing)) {
      this.plugin.getLogger().warning("Auction listing " + listing.id()
          + " was put back because " + reason + ".");
      return;
    }
    this.database.addMail(listing.sellerUuid(), listing.item());
    this.plugin.getLogger().warning("Auction listing " + listing.id()
        + " could not be put back because " + reason + ", the item went to the seller's mailbox.");
  }

  private void giveOrDrop(Player player, ItemStack item) {
    // Whatever does not fit is dropped at the player's location, so a full inventory never
    // swallows the item.
    for (ItemStack rest : player.getInventory().addItem(item).values()) {
      player.getWorld().dropItemNaturally(player.getLocation(), rest);
    }
  }

  public boolean depositSeller(UUID sellerUuid, double amount) {
    // The economy call receives the name from the offline-player lookup, since the seller may not
    // be online.
    String name = Bukkit.getOfflinePlayer(sellerUuid).getName();
    return this.plugin.getEconomy().deposit(sellerUuid, amount, name);
  }

  public String formatMoney(double amount) {
    return this.plugin.getEconomy().format(amount);
  }

  /**
   * Display name of an item: the custom display name if present, otherwise a prettified material name.
   */
  public String itemName(ItemStack item) {
    if (item.hasItemMeta()) {
      ItemMeta meta = item.getItemMeta();
      if (meta != null && meta.hasDisplayName()) {
        return meta.getDisplayName();
      }
    }
    // Example: DIAMOND_SWORD with amount 3 gives "diamond sword x3". The amount is shown only in
    // this fallback, not for custom names.
    return item.getType().name().toLowerCase().replace("_", " ") + " x" + item.getAmount();
  }
}
