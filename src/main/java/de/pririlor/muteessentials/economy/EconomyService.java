/*
 * Wraps the plugin's storage as the balance API. Reads use a short per-player cache, but only when
 * storage reports MySQL. Every balance write rounds the amount to cents and hands it to storage.
 * It then drops the cached entries for the players involved, so the next read goes back to
 * storage. Amounts of zero or less return early and never reach storage.
 */
package de.pririlor.muteessentials.economy;

import de.pririlor.muteessentials.MuteEssentials;
import de.pririlor.muteessentials.storage.StorageManager;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class EconomyService {

    // Short-lived read cache, only used with MySQL storage.
    private record CachedBalance(double value, long expiresAt) {
    }

    /**
     * A balance read at time 10000 is served from the cache until 13000, even if storage changes
     * in the meantime by a route that skips invalidate.
     */
    private static final long CACHE_MS = 3000L;
    /**
     * The sweep runs only once the map holds more than 500 entries. It removes only expired
     * entries, so the map can stay above this size.
     */
    private static final int CACHE_CLEANUP_SIZE = 500;

    private final MuteEssentials plugin;
    private final Map<UUID, CachedBalance> balanceCache = new ConcurrentHashMap<>();

    public EconomyService(MuteEssentials plugin) {
        this.plugin = plugin;
    }

    public double getBalance(UUID uuid) {
        // The check happens on every call. Without MySQL, each read goes straight to storage and
        // nothing is cached.
        boolean cacheable = plugin.getStorage().isMySql();
        long now = System.currentTimeMillis();
        if (cacheable) {
            CachedBalance cached = balanceCache.get(uuid);
            if (cached != null && cached.expiresAt() > now)
                return cached.value();
        }
        // A null result means storage has no balance for this player. The configured start balance
        // (default 100.0) is returned and cached but never written back.
        Double balance = plugin.getStorage().getBalance(uuid);
        double result;
        if (balance == null)
            result = plugin.getConfig().getDouble("Economy.StartBalance", 100.0); // brand new
        else {
            // A NaN balance returns 0.0 at once and skips the cache, so the next call reads
            // storage again.
            if (Double.isNaN(balance))
                return 0.0;
            result = balance;
        }
        if (cacheable) {
            if (balanceCache.size() > CACHE_CLEANUP_SIZE)
                balanceCache.values().removeIf(entry -> entry.expiresAt() <= now);
            balanceCache.put(uuid, new CachedBalance(result, now + CACHE_MS));
        }
        return result;
    }

    /**
     * Drops cached balances - call after balance changes made outside this service.
     */
    public void invalidate(UUID... uuids) {
        for (UUID uuid : uuids)
            balanceCache.remove(uuid);
    }

    public boolean setBalance(UUID uuid, double amount) {
        return setBalance(uuid, amount, null);
    }

    public boolean setBalance(UUID uuid, double amount, String name) {
        // Negative amounts are clamped to zero before rounding. For example, -5 becomes 0.0 and
        // 12.346 becomes 12.35.
        boolean ok = plugin.getStorage().setBalance(uuid, roundCents(Math.max(0.0, amount)), name);
        invalidate(uuid);
        return ok;
    }

    public boolean deposit(UUID uuid, double amount) {
        return deposit(uuid, amount, null);
    }

    public boolean deposit(UUID uuid, double amount, String name) {
        // A zero or negative deposit counts as success without a storage call or cache change.
        // Withdraw behaves the same way.
        if (amount <= 0.0)
            return true;
        boolean ok = plugin.getStorage().deposit(uuid, roundCents(amount), name);
        invalidate(uuid);
        return ok;
    }

    /**
     * Removes up to {@code amount} from the balance and returns how much was
     * actually removed.
     */
    public double take(UUID uuid, double amount, String name) {
        if (amount <= 0.0)
            return 0.0;
        // The returned value comes from storage and may be less than the rounded request.
        double taken = plugin.getStorage().take(uuid, roundCents(amount), name);
        invalidate(uuid);
        return taken;
    }

    public boolean setName(UUID uuid, String name) {
        return plugin.getStorage().setName(uuid, name);
    }

    public boolean withdraw(UUID uuid, double amount) {
        return withdraw(uuid, amount, null);
    }

    public boolean withdraw(UUID uuid, double amount, String name) {
        if (amount <= 0.0)
            return true;
        boolean ok = plugin.getStorage().withdraw(uuid, roundCents(amount), name);
        invalidate(uuid);
        return ok;
    }

    public boolean transfer(UUID from, UUID to, double amount, String fromName, String toName) {
        // Unlike deposit and withdraw, a zero or negative transfer reports false. Both players'
        // cache entries are dropped afterwards.
        if (amount <= 0.0)
            return false;
        boolean ok = plugin.getStorage().transfer(from, to, roundCents(amount), fromName, toName);
        invalidate(from, to);
        return ok;
    }

    public boolean has(UUID uuid, double amount) {
        // This goes through getBalance, so it can use a cached value or the start balance for a
        // player with no stored balance.
        return getBalance(uuid) >= amount;
    }

    public List<StorageManager.BaltopEntry> top(int limit) {
        return plugin.getStorage().topBalances(limit);
    }

    public String format(double amount) {
        String symbol = plugin.getConfig().getString("Economy.Symbol", "$");
        // The result always has two decimals, for example "$5.00". String.format uses the default
        // locale, so the decimal separator follows it.
        return String.format("%s%.2f", symbol, amount);
    }

    public String currencyNameSingular() {
        return plugin.getConfig().getString("Economy.CurrencyNameSingular", "Coin");
    }

    public String currencyNamePlural() {
        return plugin.getConfig().getString("Economy.CurrencyNamePlural", "Coins");
    }

    /**
     * This rounds half up on the scaled value. For example, 2.499 → 249.9 → 250 → 2.5.
     */
    public static double roundCents(double amount) {
        return Math.round(amount * 100.0) / 100.0;
    }
}
