package de.pririlor.muteessentials.storage;

import de.pririlor.muteessentials.MuteEssentials;
import de.pririlor.muteessentials.economy.EconomyService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Storage facade: switches between local YAML (DataManager, default) and MySQL
 * based on {@code Storage.MySQL.Enabled}. All player-data call sites go through
 * this so the backend choice is transparent.
 */
public class StorageManager {

    private final MuteEssentials plugin;
    /**
     * Null means the YAML backend is in use. It is set only after a successful connect and cleared
     * again by shutdown, so every method below checks it first.
     */
    private MySqlStore mysql;

    public record OfflineMessage(String sender, String message, long timestamp) {}
    public record BaltopEntry(String name, double balance) {}

    public StorageManager(MuteEssentials plugin) {
        this.plugin = plugin;
    }

    /** Connect to MySQL when enabled. Call once after config is loaded. */
    public void init() {
        // When disabled, mysql stays null and every call uses the YAML data.
        if (!plugin.getConfig().getBoolean("Storage.MySQL.Enabled", false)) return;
        MySqlStore store = new MySqlStore(plugin);
        // A failed connect also leaves mysql null, so the plugin keeps running on YAML instead of
        // failing.
        if (store.connect()) {
            this.mysql = store;
            plugin.getLogger().info("MySQL storage enabled ("
                    + plugin.getConfig().getString("Storage.MySQL.Host") + ":"
                    + plugin.getConfig().getInt("Storage.MySQL.Port", 3306) + "/"
                    + plugin.getConfig().getString("Storage.MySQL.Database") + ").");
        } else {
            plugin.getLogger().warning("MySQL connection failed, falling back to local YAML storage.");
        }
    }

    /** If a MySQL backend is active, copy the YAML data in. */
    public void migrateIfNeeded() {
        // Does nothing on the YAML backend.
        if (mysql != null) mysql.migrateFromYaml(plugin.getDataManager().getData());
    }

    public boolean isMySql() {
        return mysql != null;
    }

    public MySqlStore getMySql() {
        return mysql;
    }

    public void shutdown() {
        if (mysql != null) {
            mysql.close();
            // Clearing the field after close sends any later call to YAML rather than to a closed
            // store.
            mysql = null;
        }
    }

    // ── YAML access (synchronized against DataManager.lock()) ────────────────
    private FileConfiguration data() {
        return plugin.getDataManager().getData();
    }

    // ── Economy ─────────────────────────────────────────────────────────────
    public Double getBalance(UUID uuid) {
        // Returns null for an unknown account. Unlike yamlBalance, it does not substitute the
        // start balance.
        if (mysql != null) return mysql.getBalance(uuid);
        synchronized (plugin.getDataManager().lock()) {
            String path = "Economy." + uuid + ".balance";
            if (!data().isSet(path)) return null;
            return data().getDouble(path);
        }
    }

    /** Sets a balance (creating the account if needed). Returns false if persisting failed. */
    public boolean setBalance(UUID uuid, double amount, String name) {
        if (mysql != null) return mysql.setBalance(uuid, amount, name);
        synchronized (plugin.getDataManager().lock()) {
            // Stored as given, without the cent rounding the relative operations apply.
            data().set("Economy." + uuid + ".balance", amount);
            if (name != null) data().set("Economy." + uuid + ".name", name);
            return plugin.getDataManager().save();
        }
    }

    private double startBalance() {
        return plugin.getConfig().getDouble("Economy.StartBalance", 100d);
    }

    /** YAML helper (caller already holds the lock): current balance or start balance if unset. */
    private double yamlBalance(UUID uuid) {
        String path = "Economy." + uuid + ".balance";
        return data().isSet(path) ? data().getDouble(path) : startBalance();
    }

    /** Rounds to cents so YAML doubles stay exact (no float drift / e-notation). */
    private static double round(double amount) {
        return EconomyService.roundCents(amount);
    }

    /** Atomic relative deposit. Creates the account at StartBalance if needed. @return false on persist failure. */
    public boolean deposit(UUID uuid, double amount, String name) {
        if (mysql != null) return mysql.deposit(uuid, amount, name, startBalance());
        synchronized (plugin.getDataManager().lock()) {
            // The result is floored at 0, so a negative amount cannot push the balance below zero:
            // balance 5, deposit -8 gives 0.
            double bal = Math.max(0d, yamlBalance(uuid) + amount);
            data().set("Economy." + uuid + ".balance", round(bal));
            if (name != null) data().set("Economy." + uuid + ".name", name);
            return plugin.getDataManager().save();
        }
    }

    /** Atomic relative take, floored at 0. @return amount actually removed, or -1 on persist failure. */
    public double take(UUID uuid, double amount, String name) {
        if (mysql != null) return mysql.take(uuid, amount, name, startBalance());
        synchronized (plugin.getDataManager().lock()) {
            double before = yamlBalance(uuid);
            // Removes at most what is there. With 30 stored and 50 requested, 30 is taken and 0
            // remains. A negative stored balance yields 0 taken.
            double taken = Math.min(amount, Math.max(0d, before));
            data().set("Economy." + uuid + ".balance", round(before - taken));
            if (name != null) data().set("Economy." + uuid + ".name", name);
            return plugin.getDataManager().save() ? taken : -1d;
        }
    }

    /** Stores the player's name, creating the account at StartBalance if needed. */
    public boolean setName(UUID uuid, String name) {
        // A null name creates no account and counts as success.
        if (name == null) return true;
        if (mysql != null) return mysql.setName(uuid, name, startBalance());
        synchronized (plugin.getDataManager().lock()) {
            String path = "Economy." + uuid + ".balance";
            if (!data().isSet(path)) data().set(path, round(startBalance()));
            data().set("Economy." + uuid + ".name", name);
            return plugin.getDataManager().save();
        }
    }

    /** @return false if insufficient funds or persisting fails. */
    public boolean withdraw(UUID uuid, double amount, String name) {
        if (mysql != null) return mysql.withdraw(uuid, amount, name, startBalance());
        synchronized (plugin.getDataManager().lock()) {
            double bal = yamlBalance(uuid);
            // Returns before any write, so an insufficient balance leaves the data and the file
            // untouched.
            if (bal < amount) return false;
            data().set("Economy." + uuid + ".balance", round(bal - amount));
            if (name != null) data().set("Economy." + uuid + ".name", name);
            return plugin.getDataManager().save();
        }
    }

    /**
     * Atomically moves {@code amount} from {@code from} to {@code to}. The whole
     * transfer (read both balances, write both) happens under one lock/transaction
     * with a debit→credit order, so it never interleaves with another transfer.
     * Returns false (no change) if {@code from} lacks the funds.
     */
    public boolean transfer(UUID from, UUID to, double amount, String fromName, String toName) {
        // Checked before choosing a backend, so self-pay succeeds without a balance check on both
        // backends.
        if (from.equals(to)) return true; // self-pay is a no-op
        if (mysql != null) return mysql.transfer(from, to, amount, fromName, toName, startBalance());
        synchronized (plugin.getDataManager().lock()) {
            double fromBal = yamlBalance(from);
            // A missing account counts as the start balance. With StartBalance 100, a new player
            // paying 40 ends at 60.
            if (fromBal < amount) return false;
            // Read after the funds check. A missing recipient also starts from the start balance:
            // 100 + 40 = 140.
            double toBal = yamlBalance(to);
            data().set("Economy." + from + ".balance", round(fromBal - amount)); // debit first
            data().set("Economy." + to + ".balance", round(toBal + amount)); //     then credit
            if (fromName != null) data().set("Economy." + from + ".name", fromName);
            if (toName != null) data().set("Economy." + to + ".name", toName);
            if (plugin.getDataManager().save()) return true;
            // Persisting failed — roll the in-memory change back so it cannot be
            // observed or later persisted with other data (atomic under the lock).
            data().set("Economy." + from + ".balance", round(fromBal));
            data().set("Economy." + to + ".balance", round(toBal));
            return false;
        }
    }

    /** Top {@code limit} balances, sorted descending. */
    public List<BaltopEntry> topBalances(int limit) {
        if (mysql != null) return mysql.topBalances(limit);
        List<BaltopEntry> out = new ArrayList<>();
        synchronized (plugin.getDataManager().lock()) {
            ConfigurationSection section = data().getConfigurationSection("Economy");
            if (section == null) return out;
            // Accounts without a balance rank as 0, and those without a name show as "???".
            for (String uuid : section.getKeys(false)) {
                out.add(new BaltopEntry(
                        section.getString(uuid + ".name", "???"),
                        section.getDouble(uuid + ".balance", 0d)));
            }
        }
        // Sorted outside the lock, because the list is local and no longer touches the config.
        out.sort((a, b) -> Double.compare(b.balance(), a.balance()));
        // When limit exceeds the entry count, the whole list is returned.
        return out.size() > limit ? out.subList(0, limit) : out;
    }

    // ── Offline messages ─────────────────────────────────────────────────────
    public void addOfflineMessage(UUID target, String sender, String message) {
        // The timestamp is taken once, before the backend choice, so both backends store the same
        // value.
        long now = System.currentTimeMillis();
        if (mysql != null) {
            mysql.addOfflineMessage(target, sender, message, now);
            return;
        }
        String path = "OfflineMessages." + target;
        synchronized (plugin.getDataManager().lock()) {
            // Copy the stored maps into a new list before mutating so we never
            // mutate a config-internal map.
            List<Map<?, ?>> existing = data().getMapList(path);
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<?, ?> m : existing) {
                Map<String, Object> copy = new LinkedHashMap<>();
                // Keys are converted with String.valueOf so the copy has String keys whatever the
                // loaded map held.
                m.forEach((k, v) -> copy.put(String.valueOf(k), v));
                list.add(copy);
            }
            Map<String, Object> entry = new HashMap<>();
            entry.put("sender", sender);
            entry.put("message", message);
            entry.put("ts", now);
            list.add(entry);
            data().set(path, list);
        }
        // Saved after releasing the lock. The save result is not reported to the caller.
        plugin.getDataManager().save();
    }

    /** Returns the stored messages in order and clears them for this player. */
    public List<OfflineMessage> takeOfflineMessages(UUID target) {
        if (mysql != null) return mysql.takeOfflineMessages(target);
        String path = "OfflineMessages." + target;
        List<OfflineMessage> out = new ArrayList<>();
        boolean cleared = false;
        synchronized (plugin.getDataManager().lock()) {
            for (Map<?, ?> m : data().getMapList(path)) {
                Object sender = m.get("sender");
                Object message = m.get("message");
                Object ts = m.get("ts");
                // Entries without a sender or message are skipped. A missing or non-numeric ts
                // becomes 0.
                if (sender == null || message == null) continue;
                long time = ts instanceof Number n ? n.longValue() : 0L;
                out.add(new OfflineMessage(String.valueOf(sender), String.valueOf(message), time));
            }
            // Cleared only if at least one entry was readable. If every stored entry was skipped,
            // they all stay stored.
            if (!out.isEmpty()) {
                data().set(path, null);
                cleared = true;
            }
        }
        // Only touch the file when we actually cleared something.
        if (cleared) plugin.getDataManager().save();
        return out;
    }

    // ── Kit cooldowns ────────────────────────────────────────────────────────
    public long getKitLastClaim(UUID uuid, String kit) {
        if (mysql != null) return mysql.getKitLastClaim(uuid, kit);
        synchronized (plugin.getDataManager().lock()) {
            // The kit name is lower-cased here and in setKitLastClaim, so cooldowns ignore
            // kit-name case. An unset cooldown reads as 0.
            return data().getLong("KitCooldowns." + uuid + "." + kit.toLowerCase(), 0L);
        }
    }

    public boolean setKitLastClaim(UUID uuid, String kit, long timestamp) {
        if (mysql != null) return mysql.setKitLastClaim(uuid, kit, timestamp);
        synchronized (plugin.getDataManager().lock()) {
            data().set("KitCooldowns." + uuid + "." + kit.toLowerCase(), timestamp);
        }
        // Saved after leaving the lock, unlike the economy writes, which save while holding it.
        return plugin.getDataManager().save();
    }
}
