/*
 * Keeps auction listings and per-player item mailboxes in auction.db through one JDBC connection
 * that init opens and close drops. Every writer first turns its ItemStack into bytes, and every
 * reader rebuilds rows through readListing or fromBytes. A listing stays visible to
 * countActiveBySeller and listAll until its deadline, and from then on expiredListings returns it.
 * Taking mail means reading the item first and deleting the row only after that. While the
 * connection is null, each method returns its error value and runs no statement.
 */
package de.pririlor.muteessentials.module.auction;

import de.pririlor.muteessentials.MuteEssentials;
import de.pririlor.muteessentials.utils.SafeItemInput;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectOutputStream;

/**
 * Listings and mailboxes of the auction house in one SQLite file. The main thread and the async
 * expiry sweep share the one connection; every statement runs inside synchronized(this). Items
 * are stored as bytes and read back through SafeItemInput; an item that cannot be read comes back
 * as null. Errors give negative numbers, null, false or empty lists.
 */
public class AuctionDatabase {

    /**
     * Column order matters here. restoreListing binds its seven placeholders by position in
     * exactly this order, while readListing reads the columns by name.
     */
    private static final String LISTING_COLS = "id, seller_uuid, seller_name, item, price, listed_at, expires_at";

    private final MuteEssentials plugin;
    private final File folder;
    /**
     * This is null before init, after a failed init and after close. unavailable() checks it, so
     * the query methods return their error result instead of throwing.
     */
    private Connection connection;

    public AuctionDatabase(MuteEssentials plugin, File folder) {
        this.plugin = plugin;
        this.folder = folder;
    }

    /**
     * Must run before any other method. Creating the folder first lets the SQLite driver create
     * auction.db inside it. The tables and indexes use IF NOT EXISTS, so running this on an
     * existing file keeps its data.
     */
    public synchronized void init() {
        folder.mkdirs();
        File dbFile = new File(folder, "auction.db");
        try {
            connection = DriverManager.getConnection("jdbc:sqlite:" + dbFile.getAbsolutePath());
            try (Statement stmt = connection.createStatement()) {
                // A statement that finds the file locked by another connection waits up to 5000 ms
                // before SQLite reports the database as busy.
                stmt.execute("PRAGMA busy_timeout=5000");
                // AUTOINCREMENT keeps ids of removed listings from being handed out again, so
                // restoreListing can put a row back under its old id.
                stmt.executeUpdate("CREATE TABLE IF NOT EXISTS auction_listings ("
                        + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + "seller_uuid TEXT NOT NULL,"
                        + "seller_name TEXT NOT NULL,"
                        + "item BLOB NOT NULL,"
                        + "price REAL NOT NULL,"
                        + "listed_at BIGINT NOT NULL,"
                        + "expires_at BIGINT NOT NULL)");
                // The seller index serves countActiveBySeller and listBySeller. The expiry index
                // serves the expires_at filters of expiredListings and listAll.
                stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_auction_seller ON auction_listings(seller_uuid)");
                stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_auction_expires ON auction_listings(expires_at)");
                stmt.executeUpdate("CREATE TABLE IF NOT EXISTS auction_mail ("
                        + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + "owner_uuid TEXT NOT NULL,"
                        + "item BLOB NOT NULL,"
                        + "created_at BIGINT NOT NULL)");
                // Every mail query filters on owner_uuid, so they all use this index.
                stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_auction_mail_owner ON auction_mail(owner_uuid)");
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to initialize Auction database: " + e.getMessage());
            // Closing here leaves connection null. The plugin keeps running, and every later call
            // answers with -1, null, false or an empty list.
            close();
        }
    }

    public synchronized void close() {
        try {
            if (connection != null && !connection.isClosed()) {
                connection.close();
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to close Auction database: " + e.getMessage());
        }
        // The field is cleared even when close threw, so later calls see the database as
        // unavailable.
        connection = null;
    }

    // ---------------------------------------------------------------- listings

    /** Listings of this seller that have not expired; -1 on error. */
    public synchronized int countActiveBySeller(UUID seller) {
        // Returning -1 keeps a failure apart from a real count of 0, so a caller checking a
        // per-seller cap can tell the two apart.
        if (unavailable()) return -1;
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT COUNT(*) FROM auction_listings WHERE seller_uuid = ? AND expires_at > ?")) {
            ps.setString(1, seller.toString());
            // The comparison is strictly greater. A listing whose expires_at equals now already
            // counts as expired, which matches the <= in expiredListings.
            ps.setLong(2, System.currentTimeMillis());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getInt(1) : 0;
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to count auction listings: " + e.getMessage());
            return -1;
        }
    }

    /** The new listing's id; -1 if nothing was stored. */
    public synchronized long createListing(UUID seller, String sellerName, ItemStack item, double price, long durationMs) {
        if (unavailable()) return -1;
        byte[] bytes = toBytes(item);
        if (bytes == null) return -1;
        long now = System.currentTimeMillis();
        try (PreparedStatement ps = connection.prepareStatement(
                "INSERT INTO auction_listings (seller_uuid, seller_name, item, price, listed_at, expires_at) VALUES (?, ?, ?, ?, ?, ?)")) {
            ps.setString(1, seller.toString());
            ps.setString(2, sellerName);
            ps.setBytes(3, bytes);
            ps.setDouble(4, price);
            ps.setLong(5, now);
            // For example, a durationMs of 86_400_000 sets the deadline exactly one day after
            // listed_at.
            ps.setLong(6, now + durationMs);
            // The insert and the rowid lookup both run under this method's lock. No other insert
            // on the shared connection can come between them and change last_insert_rowid.
            if (ps.executeUpdate() != 1) return -1;
            return lastInsertId();
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to create auction listing: " + e.getMessage());
            return -1;
        }
    }

    /** The listing, or null if it is gone. */
    public synchronized AuctionListing getById(long id) {
        if (unavailable()) return null;
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT " + LISTING_COLS + " FROM auction_listings WHERE id = ?")) {
            ps.setLong(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                // The listing is still returned when its stored item bytes cannot be read. Its
                // item is then null.
                return rs.next() ? readListing(rs) : null;
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to read auction listing " + id + ": " + e.getMessage());
            return null;
        }
    }

    /** True only if this call removed the row. */
    public synchronized boolean deleteListing(long id) {
        if (unavailable()) return false;
        try (PreparedStatement ps = connection.prepareStatement("DELETE FROM auction_listings WHERE id = ?")) {
            ps.setLong(1, id);
            // When two callers race for one listing, the lock lets only the first delete see an
            // update count of 1. The second sees 0 and gets false, so true means this caller
            // claimed the listing.
            return ps.executeUpdate() == 1;
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to delete auction listing " + id + ": " + e.getMessage());
            return false;
        }
    }

    /** Puts a removed listing back with its id and values. */
    public synchronized boolean restoreListing(AuctionListing listing) {
        if (unavailable()) return false;
        // The item is serialized again from the listing. A listing whose item came back null
        // therefore cannot be restored, and the method returns false.
        byte[] bytes = toBytes(listing.item());
        if (bytes == null) return false;
        try (PreparedStatement ps = connection.prepareStatement(
                "INSERT INTO auction_listings (" + LISTING_COLS + ") VALUES (?, ?, ?, ?, ?, ?, ?)")) {
            // The old id goes straight into the primary key. If a row with that id exists, the
            // insert throws an SQLException and the method returns false.
            ps.setLong(1, listing.id());
            ps.setString(2, listing.sellerUuid().toString());
            ps.setString(3, listing.sellerName());
            ps.setBytes(4, bytes);
            ps.setDouble(5, listing.price());
            ps.setLong(6, listing.listedAt());
            ps.setLong(7, listing.expiresAt());
            return ps.executeUpdate() == 1;
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to restore auction listing " + listing.id() + ": " + e.getMessage());
            return false;
        }
    }

    /** Listings whose time is up, oldest deadline first. */
    public synchronized List<AuctionListing> expiredListings() {
        // Ordered by deadline, so a sweep that works through the list in order handles the
        // longest-overdue listing first.
        return queryListings("SELECT " + LISTING_COLS + " FROM auction_listings WHERE expires_at <= ? ORDER BY expires_at",
                System.currentTimeMillis());
    }

    /** One page of listings that have not expired, newest first. */
    public synchronized List<AuctionListing> listAll(int limit, int offset) {
        // bind receives limit and offset as Integer and binds them with setInt. With limit 10 and
        // offset 20, the query returns the third page of ten active listings.
        return queryListings("SELECT " + LISTING_COLS + " FROM auction_listings WHERE expires_at > ? ORDER BY id DESC LIMIT ? OFFSET ?",
                System.currentTimeMillis(), limit, offset);
    }

    /** All listings of this seller, newest first. */
    public synchronized List<AuctionListing> listBySeller(UUID seller) {
        // Unlike listAll, this has no expiry filter, so expired listings that the sweep has not
        // yet removed are included.
        return queryListings("SELECT " + LISTING_COLS + " FROM auction_listings WHERE seller_uuid = ? ORDER BY id DESC",
                seller.toString());
    }

    /**
     * Shared by the list queries, which bind their params in order through bind. If reading fails
     * part way, the rows read so far are returned, which may be none.
     */
    private List<AuctionListing> queryListings(String sql, Object... params) {
        List<AuctionListing> results = new ArrayList<>();
        if (unavailable()) return results;
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    results.add(readListing(rs));
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to read auction listings: " + e.getMessage());
        }
        return results;
    }

    /**
     * Columns are read by name, so this works on any result whose SELECT list includes
     * LISTING_COLS.
     */
    private AuctionListing readListing(ResultSet rs) throws SQLException {
        return new AuctionListing(rs.getLong("id"), UUID.fromString(rs.getString("seller_uuid")),
                rs.getString("seller_name"), fromBytes(rs.getBytes("item")), rs.getDouble("price"),
                rs.getLong("listed_at"), rs.getLong("expires_at"));
    }

    // ---------------------------------------------------------------- mail

    /** The new mail's id; -1 if nothing was stored. */
    public synchronized long addMail(UUID owner, ItemStack item) {
        if (unavailable()) return -1;
        byte[] bytes = toBytes(item);
        if (bytes == null) return -1;
        try (PreparedStatement ps = connection.prepareStatement(
                "INSERT INTO auction_mail (owner_uuid, item, created_at) VALUES (?, ?, ?)")) {
            ps.setString(1, owner.toString());
            ps.setBytes(2, bytes);
            ps.setLong(3, System.currentTimeMillis());
            // As in createListing, the rowid is read under the same lock right after this insert.
            if (ps.executeUpdate() != 1) return -1;
            return lastInsertId();
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to store auction mail for " + owner + ": " + e.getMessage());
            return -1;
        }
    }

    /**
     * Removes the mail and returns its item; null if it is gone, belongs to someone else or
     * cannot be read (an unreadable mail is kept).
     */
    public synchronized ItemStack takeMail(long mailId, UUID owner) {
        // peekMail checks availability and ownership and reads the item before anything is
        // deleted. A mail whose bytes cannot be read is therefore never removed.
        ItemStack item = peekMail(mailId, owner);
        if (item == null) return null;
        // The DELETE matches the owner again, and the monitor is held across both peek and delete.
        // Only one call can get an update count of 1 for a mail, so its item is handed out once.
        try (PreparedStatement ps = connection.prepareStatement("DELETE FROM auction_mail WHERE id = ? AND owner_uuid = ?")) {
            ps.setLong(1, mailId);
            ps.setString(2, owner.toString());
            return ps.executeUpdate() == 1 ? item : null;
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to remove auction mail " + mailId + ": " + e.getMessage());
            return null;
        }
    }

    /** The mail's item without removing it; null if it is gone, someone else's or unreadable. */
    public synchronized ItemStack peekMail(long mailId, UUID owner) {
        if (unavailable()) return null;
        try (PreparedStatement ps = connection.prepareStatement("SELECT item FROM auction_mail WHERE id = ? AND owner_uuid = ?")) {
            ps.setLong(1, mailId);
            ps.setString(2, owner.toString());
            try (ResultSet rs = ps.executeQuery()) {
                // A row that exists but holds unreadable bytes returns the same null as a missing
                // row.
                return rs.next() ? fromBytes(rs.getBytes("item")) : null;
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to read auction mail " + mailId + ": " + e.getMessage());
            return null;
        }
    }

    /** The owner's mails, oldest first: [0] the mail id, [1] when it was stored. */
    public synchronized List<long[]> listMailIds(UUID owner) {
        List<long[]> results = new ArrayList<>();
        if (unavailable()) return results;
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT id, created_at FROM auction_mail WHERE owner_uuid = ? ORDER BY id")) {
            ps.setString(1, owner.toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    results.add(new long[] { rs.getLong("id"), rs.getLong("created_at") });
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to list auction mail: " + e.getMessage());
        }
        return results;
    }

    public synchronized int mailCount(UUID owner) {
        // Unlike countActiveBySeller, both an error and an unavailable database return 0, the same
        // as an empty mailbox.
        if (unavailable()) return 0;
        try (PreparedStatement ps = connection.prepareStatement("SELECT COUNT(*) FROM auction_mail WHERE owner_uuid = ?")) {
            ps.setString(1, owner.toString());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getInt(1) : 0;
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to count auction mail: " + e.getMessage());
            return 0;
        }
    }

    // ---------------------------------------------------------------- helpers

    private boolean unavailable() {
        return connection == null;
    }

    /** Only valid right after an insert on the same connection, inside the same monitor. */
    private long lastInsertId() throws SQLException {
        try (Statement stmt = connection.createStatement(); ResultSet rs = stmt.executeQuery("SELECT last_insert_rowid()")) {
            // Returns -1 only if the query yields no row.
            return rs.next() ? rs.getLong(1) : -1;
        }
    }

    private void bind(PreparedStatement ps, Object... params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            Object param = params[i];
            // Only Long and Integer get numeric binding. Every other value, such as the seller
            // UUID string in listBySeller, is bound as text via toString.
            if (param instanceof Long l) ps.setLong(i + 1, l);
            else if (param instanceof Integer n) ps.setInt(i + 1, n);
            else ps.setString(i + 1, param.toString());
        }
    }

    private byte[] toBytes(ItemStack item) {
        // A null item makes each writer return -1 or false before any statement runs.
        if (item == null) return null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (BukkitObjectOutputStream out = new BukkitObjectOutputStream(bytes)) {
            out.writeObject(item);
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to serialize auction item: " + e.getMessage());
            return null;
        }
        return bytes.toByteArray();
    }

    private ItemStack fromBytes(byte[] bytes) {
        if (bytes == null) return null;
        try (SafeItemInput in = new SafeItemInput(new ByteArrayInputStream(bytes))) {
            // Any read failure, or an object that is not an ItemStack, returns null instead of
            // throwing. This is how an unreadable item reaches callers as null.
            return in.readObject() instanceof ItemStack item ? item : null;
        } catch (Exception e) {
            return null;
        }
    }
}
