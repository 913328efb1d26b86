/*
 * Adapts the plug-in's EconomyService to Vault's Economy interface so that other plug-ins can read
 * and change player balances. Each call fetches the service from the plug-in and keys accounts by
 * the player's UUID. Withdrawals and deposits check the amount, and withdrawals also check the
 * balance, before changing anything. Both report the balance as read afterwards, and a failure
 * carries a message text from the messages file.
 */
package de.pririlor.muteessentials.economy;

import de.pririlor.muteessentials.MuteEssentials;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.OfflinePlayer;

/**
 * Offers {@link EconomyService} to other plug-ins through Vault. Every player has an account: a
 * player without a stored balance has the start balance.
 */
public class VaultEconomyProvider implements Economy {

    private final MuteEssentials plugin;

    public VaultEconomyProvider(MuteEssentials plugin) {
        this.plugin = plugin;
    }

    /**
     * Fetched from the plug-in on every call rather than kept in a field.
     */
    private EconomyService economy() {
        return plugin.getEconomy();
    }

    @Override
    public boolean isEnabled() {
        return plugin.isEnabled();
    }

    @Override
    public String getName() {
        return plugin.getName();
    }

    @Override
    public boolean hasBankSupport() {
        return false;
    }

    @Override
    public int fractionalDigits() {
        // Amounts are rounded to cents.
        return 2;
    }

    @Override
    public String format(double amount) {
        return economy().format(amount);
    }

    @Override
    public String currencyNamePlural() {
        return economy().currencyNamePlural();
    }

    @Override
    public String currencyNameSingular() {
        return economy().currencyNameSingular();
    }

    @Override
    public boolean hasAccount(OfflinePlayer player) {
        return true;
    }

    @Override
    public double getBalance(OfflinePlayer player) {
        return economy().getBalance(player.getUniqueId());
    }

    @Override
    public boolean has(OfflinePlayer player, double amount) {
        return economy().has(player.getUniqueId(), amount);
    }

    @Override
    public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        // Only negative amounts are refused here, so a zero amount goes on to the service.
        if (amount < 0) {
            return failure(amount, player, "Money.InvalidAmount");
        }
        // Checked before the service call so a short balance gets its own message; a withdraw that
        // still returns false is reported as Money.Failed.
        if (!economy().has(player.getUniqueId(), amount)) {
            return failure(amount, player, "Money.NotEnough");
        }
        if (!economy().withdraw(player.getUniqueId(), amount, player.getName())) {
            return failure(amount, player, "Money.Failed");
        }
        // The balance is read after the withdrawal, so the response holds the new balance.
        return new EconomyResponse(amount, getBalance(player), EconomyResponse.ResponseType.SUCCESS, null);
    }

    @Override
    public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        if (amount < 0) {
            return failure(amount, player, "Money.InvalidAmount");
        }
        if (!economy().deposit(player.getUniqueId(), amount, player.getName())) {
            return failure(amount, player, "Money.Failed");
        }
        return new EconomyResponse(amount, getBalance(player), EconomyResponse.ResponseType.SUCCESS, null);
    }

    @Override
    public boolean createPlayerAccount(OfflinePlayer player) {
        // Accounts need no creation; see the class comment.
        return true;
    }

    // The error text is shown by the calling plug-in, so it comes from the messages file.
    private EconomyResponse failure(double amount, OfflinePlayer player, String key) {
        // The balance is unchanged here because every failure path returns before the service is
        // asked to change anything. getPlayer() gives null for an offline player.
        return new EconomyResponse(amount, getBalance(player), EconomyResponse.ResponseType.FAILURE,
                plugin.getMessages().get(key, player.getPlayer()));
    }
}
