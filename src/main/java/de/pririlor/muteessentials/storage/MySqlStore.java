/*
 * Stores the plugin's economy accounts, offline messages, kit cooldowns and one YAML text blob of
 * central data in MySQL over a single JDBC connection. The constructor only reads the config and
 * builds the URL; connect() must run first to open the connection and create the tables, and each
 * later call goes through conn(), which reopens a dropped connection. Every public method is
 * synchronized on the instance, so calls never overlap on the shared connection. Balance changes
 * run as single conditional statements or as explicit transactions, and most failures are logged
 * and reported as false, null, NaN, -1 or an empty list rather than thrown.
 */
package de.pririlor.muteessentials.storage;

import de.pririlor.muteessentials.MuteEssentials;
import de.pririlor.muteessentials.economy.EconomyService;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * MySQL-Backend fuer das Storage-System.
 *
 * Kapselt die SQL-Zugriffe; alle laufen serialisiert ueber eine einzelne
 * JDBC-Verbindung.
 */
public class MySqlStore {

    /**
     * Fallback for Storage.MySQL.Properties: a query string appended to the JDBC URL as it stands,
     * so it keeps its leading question mark.
     */
    private static final String DEFAULT_PROPERTIES = "?sslMode=PREFERRED&allowPublicKeyRetrieval=false";

    /**
     * Source of the config and the logger used for every warning in this class.
     */
    private final MuteEssentials plugin;
    /**
     * Full JDBC URL built once in the constructor and reused by connect() and by every reconnect
     * in conn().
     */
    private final String url;
    private final String user;
    private final String password;
    /** Einzelverbindung - alle Zugriffe laufen serialisiert ueber sie. */
    private Connection connection;

    /**
     * Reads host, port, database, properties and credentials once; a config change takes effect
     * only when a new store is built.
     */
    public MySqlStore(MuteEssentials plugin) {
        this.plugin = plugin;
        FileConfiguration cfg = plugin.getConfig();
        String host = cfg.getString("Storage.MySQL.Host", "localhost");
        int port = cfg.getInt("Storage.MySQL.Port", 3306);
        String db = cfg.getString("Storage.MySQL.Database", "muteessentials");
        // Standardmaessig wird TLS bevorzugt ausgehandelt.
        // Wer ein altes MySQL ohne TLS braucht, stellt es hier bewusst und sichtbar auf.
        String properties = cfg.getString("Storage.MySQL.Properties", DEFAULT_PROPERTIES);
        // A null value is turned into an empty string so the trim and startsWith calls below
        // cannot fail.
        if (properties == null) {
            properties = "";
        }
        properties = properties.trim();
        // Adds the query separator when the user left it off: "sslMode=REQUIRED" becomes
        // "?sslMode=REQUIRED", while an empty value stays empty and yields a URL ending in the
        // database name.
        if (!properties.isEmpty() && !properties.startsWith("?")) {
            properties = "?" + properties;
        }
        this.url = "jdbc:mysql://" + host + ":" + port + "/" + db + properties;
        this.user = cfg.getString("Storage.MySQL.User", "muteessentials");
        this.password = cfg.getString("Storage.MySQL.Password", "");

        // Warnt, wenn Verbindung oder Zugangsdaten unsicher konfiguriert sind.
        warnAboutWeakSetup(host, properties);
    }

    /** Warnt laut ueber die ungesicherte Verbindung, statt sie stillschweigend zu benutzen. */
    private void warnAboutWeakSetup(String host, String properties) {
        boolean local = host == null || host.isEmpty()
                || host.equalsIgnoreCase("localhost")
                || host.equals("127.0.0.1") || host.equals("::1");
        // The property checks are plain substring tests on the lowercased text, so "useSSL=FALSE"
        // and "useSSL=false" match the same way, but a spelling with spaces around the equals sign
        // does not.
        String props = properties.toLowerCase(Locale.ROOT);
        boolean sslOff = props.contains("usessl=false") || props.contains("sslmode=disabled");

        // Only non-local hosts warn about TLS being off; a loopback connection with TLS off logs
        // nothing here.
        if (!local && sslOff) {
            plugin.getLogger().warning("MySQL runs on " + host + " over the network with TLS switched off. "
                    + "Passwords and player data travel unencrypted. Use sslMode=REQUIRED in Storage.MySQL.Properties.");
        }
        // Fires only in the combination where public key retrieval is allowed, TLS is off and the
        // host is not local, so it always comes together with the warning above.
        if (!local && props.contains("allowpublickeyretrieval=true") && sslOff) {
            plugin.getLogger().warning("MySQL uses allowPublicKeyRetrieval=true without TLS. "
                    + "That lets anyone on the path capture the database password.");
        }
        // The user and password checks run regardless of host, because these fields are already
        // set when this method is called from the constructor.
        if ("root".equalsIgnoreCase(user)) {
            plugin.getLogger().warning("MySQL is used as root. Create a dedicated user that only has rights on the MuteEssentials database.");
        }
        if (password == null || password.isEmpty()) {
            plugin.getLogger().warning("MySQL is configured without a password.");
        }
    }

    // ---------------------------------------------------------------- Verbindung

    /** Baut die Verbindung auf und erzeugt die Tabellen. @return false bei Fehler. */
    public synchronized boolean connect() {
        // Catches Exception rather than only SQLException, so any failure while connecting or
        // creating tables yields false instead of propagating to the caller.
        try {
            // Opens the connection directly, bypassing conn(); this is the only place where
            // createTables runs, so a later reconnect through conn() does not create tables.
            connection = DriverManager.getConnection(url, user, password);
            createTables();
            return true;
        } catch (Exception e) {
            plugin.getLogger().warning("MySQL connect failed: " + e.getMessage());
            // A connection opened before the table creation failed is closed, not left open.
            try { if (connection != null) connection.close(); } catch (SQLException ignored) {}
            // Leaves connection null so the next conn() call opens a fresh one.
            connection = null;
            return false;
        }
    }

    /**
     * Creates the four tables if missing; each CREATE TABLE IF NOT EXISTS is a no-op on later
     * starts and leaves existing columns unchanged.
     */
    private void createTables() throws SQLException {
        try (Statement s = connection.createStatement()) {
            s.execute("CREATE TABLE IF NOT EXISTS me_economy ("
                    + "uuid VARCHAR(36) PRIMARY KEY, name VARCHAR(16), "
                    + "balance DOUBLE NOT NULL DEFAULT 0)");
            s.execute("CREATE TABLE IF NOT EXISTS me_offline_messages ("
                    + "id INT AUTO_INCREMENT PRIMARY KEY, target VARCHAR(36) NOT NULL, "
                    + "sender VARCHAR(16) NOT NULL, message TEXT NOT NULL, ts BIGINT NOT NULL, "
                    + "INDEX idx_target (target))");
            s.execute("CREATE TABLE IF NOT EXISTS me_kit_cooldowns ("
                    + "uuid VARCHAR(36) NOT NULL, kit VARCHAR(32) NOT NULL, "
                    + "last_claim BIGINT NOT NULL, PRIMARY KEY (uuid, kit))");
            // me_data holds named YAML blobs keyed by name; this class only ever reads and writes
            // the row named 'data'.
            s.execute("CREATE TABLE IF NOT EXISTS me_data ("
                    + "name VARCHAR(32) PRIMARY KEY, yaml MEDIUMTEXT)");
            try {
                // ADD INDEX has no if-not-exists form here, so on every start after the first this
                // statement fails and the exception is swallowed; the balance index speeds up the
                // ORDER BY balance in topBalances.
                s.execute("ALTER TABLE me_economy ADD INDEX idx_balance (balance)");
            } catch (SQLException already) {
                // Der Balance-Index existiert bereits (idx_balance).
            }
        }
    }

    /**
     * Returns the open connection, reopening it when it is missing or fails a validity check with
     * a one-second timeout; every query method gets its connection here.
     */
    private synchronized Connection conn() throws SQLException {
        if (connection == null || !connection.isValid(1)) {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (SQLException ignored) {
                // Wird gleich frisch verbunden.
            }
            // Cleared before reconnecting so that if getConnection throws, the field stays null
            // and the next call tries again.
            connection = null;
            connection = DriverManager.getConnection(url, user, password);
        }
        return connection;
    }

    /** Schliesst die Verbindung. */
    public synchronized void close() {
        // Closing is best-effort; the field is nulled in any case, and a later call through conn()
        // would open a new connection.
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException ignored) {
            // Tuer ist zu.
        }
        connection = null;
    }

    // ------------------------------------------------------------- Migration

    /** Verschiebt einen vorhandenen lokalen Datenbestand EINMALIG in die leere Datenbank. */
    public synchronized void migrateFromYaml(FileConfiguration cfg) {
        // Any failure, including a connection error, is caught at the end, logged, and leaves the
        // migration to be tried again on the next start, because me_data stays empty.
        try {
            // Nur migrieren, solange noch kein Zentralspeicher in der Datenbank liegt.
            try (PreparedStatement ps = conn().prepareStatement("SELECT COUNT(*) FROM me_data");
                 ResultSet rs = ps.executeQuery()) {
                // One or more rows in me_data means an earlier run finished, so migration is
                // skipped; that row is written only as the final step below.
                if (rs.next() && rs.getInt(1) > 0) {
                    return;
                }
            }
            plugin.getLogger().info("First MySQL start: migrating local YAML data...");
            int migrated = 0;
            int failed = 0;
            // Reads the Economy section of the local YAML, where each key is expected to be a
            // player UUID with balance and name below it.
            ConfigurationSection eco = cfg.getConfigurationSection("Economy");
            if (eco != null) {
                for (String key : eco.getKeys(false)) {
                    UUID uuid;
                    try {
                        // Keys that are not valid UUIDs are skipped and counted neither as
                        // migrated nor as failed.
                        uuid = UUID.fromString(key);
                    } catch (IllegalArgumentException e) {
                        continue;
                    }
                    // setBalance upserts, so if an earlier migration was aborted and is repeated,
                    // accounts it already wrote are overwritten with the same YAML values rather
                    // than duplicated.
                    if (setBalance(uuid, eco.getDouble(key + ".balance", 0.0),
                            eco.getString(key + ".name"))) {
                        migrated++;
                    } else {
                        failed++;
                    }
                }
            }
            // WICHTIG: Konten konnten nicht geschrieben werden -> den Zentralspeicher NICHT migrieren.
            // Die lokale data.yml bleibt damit massgeblich.
            if (failed > 0) {
                plugin.getLogger().severe("Migration aborted: " + failed
                        + " economy account(s) could not be written. Central data was NOT migrated, "
                        + "local data.yml stays authoritative.");
                return;
            }
            // Den kompletten Zentralspeicher ebenfalls uebernehmen. If that fails the next start
            // migrates again, and data.yml stays authoritative meanwhile.
            if (!saveCentralData(cfg.saveToString())) {
                plugin.getLogger().severe("Migration aborted: the central data could not be written. "
                        + "Local data.yml stays authoritative.");
                return;
            }
            plugin.getLogger().info("Migration complete: " + migrated
                    + " economy account(s) and central data moved to MySQL.");
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "MySQL migration failed", e);
        }
    }

    // ------------------------------------------------------------ Zentralspeicher

    /** Liest den kompletten Zentralspeicher als YAML-Text (oder null, wenn leer). */
    public synchronized String loadCentralData() {
        // Reads the single row named 'data'; no row and a database error both give null, so the
        // caller cannot tell them apart from the result alone.
        try (PreparedStatement ps = conn().prepareStatement("SELECT yaml FROM me_data WHERE name = 'data'");
             ResultSet rs = ps.executeQuery()) {
            if (rs.next()) {
                return rs.getString(1);
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Could not load central data from MySQL: " + e.getMessage());
        }
        return null;
    }

    /** Schreibt den kompletten Zentralspeicher als YAML-Text in die Datenbank. */
    public synchronized boolean saveCentralData(String yaml) {
        // Upsert of the single 'data' row; a failure is logged and reported as false.
        try (PreparedStatement ps = conn().prepareStatement(
                "INSERT INTO me_data (name, yaml) VALUES ('data', ?) ON DUPLICATE KEY UPDATE yaml = VALUES(yaml)")) {
            // The YAML string is bound as a parameter, so its content is never spliced into the
            // SQL text.
            ps.setString(1, yaml);
            ps.executeUpdate();
            return true;
        } catch (SQLException e) {
            plugin.getLogger().warning("Could not save central data to MySQL: " + e.getMessage());
            return false;
        }
    }

    // -------------------------------------------------------------- Wirtschaft
    //
    // Jede Methode fuehrt die Geldoperation direkt in der Datenbank aus, entweder
    // in einer einzelnen Anweisung oder in einer Transaktion.
    // Rueckgabewerte von getBalance: null = kein Konto in der DB, NaN = Datenbankfehler.

    public synchronized Double getBalance(UUID uuid) {
        // Returns the stored balance, null when the account row does not exist, or NaN on a
        // database error; callers must test with Double.isNaN, since NaN never compares equal to
        // itself.
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT balance FROM me_economy WHERE uuid = ?")) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getDouble(1) : null;
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("MySQL getBalance failed: " + e.getMessage());
            return Double.NaN;
        }
    }

    /** Setzt den Kontostand absolut (legt das Konto an, wenn noetig). */
    public synchronized boolean setBalance(UUID uuid, double balance, String name) {
        // Chooses between two upserts: with a name, both name and balance are overwritten; with a
        // null name, an existing row keeps its stored name and a new row gets a NULL name.
        try (PreparedStatement ps = conn().prepareStatement(name != null
                ? "INSERT INTO me_economy (uuid, name, balance) VALUES (?, ?, ?) "
                + "ON DUPLICATE KEY UPDATE name = VALUES(name), balance = VALUES(balance)"
                : "INSERT INTO me_economy (uuid, balance) VALUES (?, ?) "
                + "ON DUPLICATE KEY UPDATE balance = VALUES(balance)")) {
            // Parameter positions differ between the two statements, so the balance is bound to
            // index 3 with a name and to index 2 without.
            ps.setString(1, uuid.toString());
            if (name != null) {
                ps.setString(2, name);
                ps.setDouble(3, balance);
            } else {
                ps.setDouble(2, balance);
            }
            ps.executeUpdate();
            return true;
        } catch (SQLException e) {
            plugin.getLogger().warning("MySQL setBalance failed: " + e.getMessage());
            return false;
        }
    }

    /** Legt eine Zeile mit Startkapital an, ohne ein vorhandenes Konto anzufassen. */
    private void ensureRow(UUID uuid, String name, double start) throws SQLException {
        // Uses conn() and the auto-commit state of the shared connection, so the insert is
        // committed on its own.
        ensureRow(conn(), uuid, name, start);
    }

    /**
     * Takes the connection explicitly so take and transfer can insert rows inside their own open
     * transaction.
     */
    private void ensureRow(Connection c, UUID uuid, String name, double start) throws SQLException {
        // INSERT IGNORE skips a row whose uuid already exists, so an existing balance and name are
        // never overwritten; only a new account gets the start balance.
        try (PreparedStatement ps = c.prepareStatement(
                "INSERT IGNORE INTO me_economy (uuid, name, balance) VALUES (?, ?, ?)")) {
            ps.setString(1, uuid.toString());
            ps.setString(2, name);
            ps.setDouble(3, start);
            ps.executeUpdate();
        }
    }

    /**
     * Creates the account with the start balance if needed, then adds the amount; the two
     * statements commit separately, so the new row stays even if the update fails. The sum is
     * rounded in SQL to two decimals, so start 100 plus 2.499 gives 102.50.
     */
    public synchronized boolean deposit(UUID uuid, double amount, String name, double start) {
        try {
            ensureRow(uuid, name, start);
            try (PreparedStatement ps = conn().prepareStatement(name != null
                    ? "UPDATE me_economy SET balance = ROUND(balance + ?, 2), name = ? WHERE uuid = ?"
                    : "UPDATE me_economy SET balance = ROUND(balance + ?, 2) WHERE uuid = ?")) {
                // The amount is added as given; its sign is not checked here.
                ps.setDouble(1, amount);
                if (name != null) {
                    ps.setString(2, name);
                    ps.setString(3, uuid.toString());
                } else {
                    ps.setString(2, uuid.toString());
                }
                ps.executeUpdate();
            }
            return true;
        } catch (SQLException e) {
            plugin.getLogger().warning("MySQL deposit failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Entzieht einen Geldbetrag in einer Transaktion und OHNE NEGATIVSALDO. Der Auszahlbetrag
     * wird aus dem tatsaechlichen DB-Stand berechnet; deshalb kann ein veralteter
     * Aufrufer-Cache nicht zu einem negativen Kontostand fuehren.
     *
     * @return ausgezahlter Betrag, 0 bei leerem Konto oder -1 bei DB-Fehler.
     */
    public synchronized double take(UUID uuid, double amount, String name, double start) {
        // The connection is obtained before the transaction starts so a connect failure returns -1
        // without touching auto-commit.
        Connection c;
        boolean previousAutoCommit;
        try {
            c = conn();
            // Gives the flag a definite value for the finally block below in case getAutoCommit
            // itself throws.
            previousAutoCommit = true;
        } catch (SQLException e) {
            plugin.getLogger().warning("MySQL take failed (connect): " + e.getMessage());
            return -1.0d;
        }
        try {
            previousAutoCommit = c.getAutoCommit();
            // Turns off auto-commit so the row creation, the read and the write below commit
            // together or roll back together.
            c.setAutoCommit(false);
            ensureRow(c, uuid, name, start);

            double current;
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT balance FROM me_economy WHERE uuid = ?")) {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    // A missing row here is treated like a database error: roll back and return
                    // -1.
                    if (!rs.next()) { // darf durch ensureRow nicht passieren
                        c.rollback();
                        return -1.0d;
                    }
                    current = rs.getDouble(1);
                }
            }

            // Pays out the smaller of the requested amount and the current balance, with negative
            // balances treated as zero. Example: balance 30, request 50 gives 30 and writes 0;
            // balance -5 gives 0 and writes -5 back unchanged.
            double actual = EconomyService.roundCents(Math.min(amount, Math.max(0.0d, current)));
            try (PreparedStatement ps = c.prepareStatement(name != null
                    ? "UPDATE me_economy SET balance = ?, name = ? WHERE uuid = ?"
                    : "UPDATE me_economy SET balance = ? WHERE uuid = ?")) {
                // The new balance is computed in Java from the value just read in this
                // transaction, not with a relative SQL update.
                ps.setDouble(1, EconomyService.roundCents(current - actual));
                if (name != null) {
                    ps.setString(2, name);
                    ps.setString(3, uuid.toString());
                } else {
                    ps.setString(2, uuid.toString());
                }
                // Exactly one matching row is expected; any other count rolls back and reports -1.
                if (ps.executeUpdate() != 1) {
                    c.rollback();
                    return -1.0d;
                }
            }
            c.commit();
            // Returns the amount actually taken, which can be lower than the request when the
            // account held less.
            return actual;
        } catch (SQLException e) {
            plugin.getLogger().warning("MySQL take failed: " + e.getMessage());
            try {
                // Undoes all work on this connection since auto-commit was turned off, including a
                // row inserted by ensureRow.
                c.rollback();
            } catch (SQLException ignored) {
                // Die Transaktion bleibt moeglicherweise offen.
            }
            return -1.0d;
        } finally {
            try {
                // Runs on every exit, early returns included, so later methods that rely on
                // auto-commit see the connection in its previous mode.
                c.setAutoCommit(previousAutoCommit);
            } catch (SQLException ignored) {
                // Verbindung wird beim naechsten Zugriff neu geoeffnet.
            }
        }
    }

    /** Speichert den letzten bekannten Spielernamen zum Konto. */
    public synchronized boolean setName(UUID uuid, String name, double start) {
        // Creates the account with the start balance if it does not exist, so recording a name can
        // also open an account; both steps commit separately.
        try {
            ensureRow(uuid, name, start);
            try (PreparedStatement ps = conn().prepareStatement(
                    "UPDATE me_economy SET name = ? WHERE uuid = ?")) {
                ps.setString(1, name);
                ps.setString(2, uuid.toString());
                ps.executeUpdate();
            }
            return true;
        } catch (SQLException e) {
            plugin.getLogger().warning("MySQL setName failed: " + e.getMessage());
            return false;
        }
    }

    /** Abheben nur solange genug Kontostand da ist (die Pruefung UND der Abzug sind eine Anweisung). */
    public synchronized boolean withdraw(UUID uuid, double amount, String name, double start) {
        // The row created by ensureRow stays even when the withdrawal is refused for lack of
        // funds.
        try {
            ensureRow(uuid, name, start);
            // The balance check lives in the WHERE clause, so the test and the subtraction happen
            // in one statement. Example: balance 20 and amount 25 match no row, nothing changes,
            // and false is returned.
            try (PreparedStatement ps = conn().prepareStatement(name != null
                    ? "UPDATE me_economy SET balance = ROUND(balance - ?, 2), name = ? "
                    + "WHERE uuid = ? AND balance >= ?"
                    : "UPDATE me_economy SET balance = ROUND(balance - ?, 2) WHERE uuid = ? AND balance >= ?")) {
                // The amount is bound twice, once as the value subtracted and once as the minimum
                // balance required.
                ps.setDouble(1, amount);
                if (name != null) {
                    ps.setString(2, name);
                    ps.setString(3, uuid.toString());
                    ps.setDouble(4, amount);
                } else {
                    ps.setString(2, uuid.toString());
                    ps.setDouble(3, amount);
                }
                return ps.executeUpdate() == 1; // 0 = nicht genug Kontostand
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("MySQL withdraw failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Ueberweisung in EINER Transaktion (auto-commit aus, sonst bricht uns ein
     * Absturz zwischen Abzug und Gutschrift das Geld). false = rollback.
     */
    public synchronized boolean transfer(UUID from, UUID to, double amount, String fromName,
            String toName, double start) {
        // Same transaction pattern as take: connect first, then switch off auto-commit, and
        // restore the previous mode in finally.
        Connection c;
        boolean previousAutoCommit;
        try {
            c = conn();
            previousAutoCommit = true;
        } catch (SQLException e) {
            plugin.getLogger().warning("MySQL transfer failed (connect): " + e.getMessage());
            return false;
        }
        try {
            previousAutoCommit = c.getAutoCommit();
            c.setAutoCommit(false);
            // Both accounts are created inside the transaction, so a rollback also removes a row
            // that was only inserted for this transfer.
            ensureRow(c, from, fromName, start);
            ensureRow(c, to, toName, start);

            int debited;
            try (PreparedStatement ps = c.prepareStatement(
                    "UPDATE me_economy SET balance = ROUND(balance - ?, 2) WHERE uuid = ? AND balance >= ?")) {
                ps.setDouble(1, amount);
                ps.setString(2, from.toString());
                ps.setDouble(3, amount);
                debited = ps.executeUpdate();
            }
            if (debited != 1) {
                c.rollback(); // zu wenig Geld (oder Konto verschwunden)
                return false;
            }
            int credited;
            try (PreparedStatement ps = c.prepareStatement(
                    "UPDATE me_economy SET balance = ROUND(balance + ?, 2) WHERE uuid = ?")) {
                ps.setDouble(1, amount);
                ps.setString(2, to.toString());
                credited = ps.executeUpdate();
            }
            if (credited != 1) {
                c.rollback(); // Empfaenger verschwunden -> Geld bleibt beim Sender
                return false;
            }
            // Debit and credit become visible together only at this commit.
            c.commit();
            return true;
        } catch (SQLException e) {
            plugin.getLogger().warning("MySQL transfer failed: " + e.getMessage());
            try {
                c.rollback();
            } catch (SQLException ignored) {
            }
            return false;
        } finally {
            try {
                c.setAutoCommit(previousAutoCommit);
            } catch (SQLException ignored) {
            }
        }
    }

    /**
     * Returns up to limit accounts by balance, highest first; a NULL name, as left by setBalance
     * without a name, is shown as "???", and a database error yields an empty or partial list.
     */
    public synchronized List<StorageManager.BaltopEntry> topBalances(int limit) {
        List<StorageManager.BaltopEntry> out = new ArrayList<>();
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT name, balance FROM me_economy ORDER BY balance DESC LIMIT ?")) {
            ps.setInt(1, limit);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String name = rs.getString(1);
                    out.add(new StorageManager.BaltopEntry(name != null ? name : "???",
                            rs.getDouble(2)));
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("MySQL topBalances failed: " + e.getMessage());
        }
        return out;
    }

    // ------------------------------------------------------------- Offline-Msgs

    public synchronized void addOfflineMessage(UUID target, String sender, String message, long ts) {
        // A failure is only logged; the method returns nothing, so the caller does not learn that
        // the message was not stored.
        try (PreparedStatement ps = conn().prepareStatement(
                "INSERT INTO me_offline_messages (target, sender, message, ts) VALUES (?, ?, ?, ?)")) {
            ps.setString(1, target.toString());
            ps.setString(2, sender);
            ps.setString(3, message);
            ps.setLong(4, ts);
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("MySQL addOfflineMessage failed: " + e.getMessage());
        }
    }

    /**
     * Reads all messages for the target, oldest first, then deletes them, so each message is
     * delivered once; the two statements are not in one transaction.
     */
    public synchronized List<StorageManager.OfflineMessage> takeOfflineMessages(UUID target) {
        List<StorageManager.OfflineMessage> out = new ArrayList<>();
        try {
            try (PreparedStatement ps = conn().prepareStatement(
                    "SELECT sender, message, ts FROM me_offline_messages WHERE target = ? ORDER BY ts ASC")) {
                ps.setString(1, target.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        out.add(new StorageManager.OfflineMessage(rs.getString(1),
                                rs.getString(2), rs.getLong(3)));
                    }
                }
            }
            // The delete runs only when something was read, which saves a statement for players
            // without messages.
            if (!out.isEmpty()) {
                try (PreparedStatement ps = conn().prepareStatement(
                        "DELETE FROM me_offline_messages WHERE target = ?")) {
                    ps.setString(1, target.toString());
                    ps.executeUpdate();
                }
            }
        } catch (SQLException e) {
            // On an error the messages read so far are still returned, and if the delete did not
            // complete they stay in the table as well.
            plugin.getLogger().warning("MySQL takeOfflineMessages failed: " + e.getMessage());
        }
        return out;
    }

    // ------------------------------------------------------------------- Kits

    public synchronized long getKitLastClaim(UUID uuid, String kit) {
        // Returns the stored claim time, or 0 both when the kit was never claimed and on a
        // database error.
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT last_claim FROM me_kit_cooldowns WHERE uuid = ? AND kit = ?")) {
            ps.setString(1, uuid.toString());
            // Kit names are lowercased with the default locale here and in setKitLastClaim, so
            // both methods produce the same key for the same input.
            ps.setString(2, kit.toLowerCase());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : 0L;
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("MySQL getKitLastClaim failed: " + e.getMessage());
        }
        return 0L;
    }

    public synchronized boolean setKitLastClaim(UUID uuid, String kit, long time) {
        // Upsert on the (uuid, kit) primary key: the first claim inserts a row and later claims
        // overwrite last_claim.
        try (PreparedStatement ps = conn().prepareStatement(
                "INSERT INTO me_kit_cooldowns (uuid, kit, last_claim) VALUES (?, ?, ?) "
                + "ON DUPLICATE KEY UPDATE last_claim = VALUES(last_claim)")) {
            ps.setString(1, uuid.toString());
            ps.setString(2, kit.toLowerCase());
            ps.setLong(3, time);
            ps.executeUpdate();
            return true;
        } catch (SQLException e) {
            plugin.getLogger().warning("MySQL setKitLastClaim failed: " + e.getMessage());
            return false;
        }
    }
}
