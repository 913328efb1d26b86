/*
 * Plugs the auction feature into the module lifecycle. Enabling builds and starts an auction
 * house, publishes it on the plugin and binds it to the "ah" command if that command exists.
 * Disabling stops the house, unbinds the command and clears the published reference.
 */
package de.pririlor.muteessentials.module.auction;

import de.pririlor.muteessentials.MuteEssentials;

/**
 * The auction house module.
 */
public class AuctionModule extends de.pririlor.muteessentials.module.Module {

  private AuctionHouse auctionHouse;

  public AuctionModule(MuteEssentials plugin) {
    super(plugin, "Auction");
  }

  @Override
  public void onEnable() {
    this.auctionHouse = new AuctionHouse(this.plugin);
    this.auctionHouse.enable();
    this.plugin.setAuctionHouse(this.auctionHouse);

    AuctionCommand command = new AuctionCommand(this.plugin, this.auctionHouse);
    if (this.plugin.getCommand("ah") != null) {
      this.plugin.getCommand("ah").setExecutor(command);
      this.plugin.getCommand("ah").setTabCompleter(command);
    }
  }

  @Override
  public void onDisable() {
    // The field is only null here when onDisable runs without an earlier onEnable, and then there
    // is no house to stop.
    if (this.auctionHouse != null) {
      this.auctionHouse.disable();
    }
    if (this.plugin.getCommand("ah") != null) {
      this.plugin.getCommand("ah").setExecutor(null);
      this.plugin.getCommand("ah").setTabCompleter(null);
    }
    this.plugin.setAuctionHouse(null);
  }

  public AuctionHouse getAuctionHouse() {
    return this.auctionHouse;
  }
}
