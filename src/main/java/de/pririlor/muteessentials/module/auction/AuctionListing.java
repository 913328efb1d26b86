package de.pririlor.muteessentials.module.auction;

import java.util.UUID;

import org.bukkit.inventory.ItemStack;

/**
 * One auction offer.
 */
public record AuctionListing(long id, UUID sellerUuid, String sellerName, ItemStack item,
                             double price, long listedAt, long expiresAt) {
}
