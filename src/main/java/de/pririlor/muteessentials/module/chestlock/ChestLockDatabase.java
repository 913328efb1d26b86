package de.pririlor.muteessentials.module.chestlock;

import de.pririlor.muteessentials.MuteEssentials;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;

/**
 * Chest locks and their trusted players in one SQLite file. Every statement runs inside
 * synchronized(this) on the one connection. Reads that fail throw LookupFailedException, so
 * callers can refuse the action instead of treating the container as unlocked.
 */
public class ChestLockDatabase {

    /** One lock: the owner and whether everyone may open the container. */
    public record ChestLock(long id, UUID ownerUuid, String ownerName, boolean isPublic) {
    }

    /** A lock or trust query failed, so the lock state is unknown. */
    public static class LookupFailedException extends RuntimeException {
        public LookupFailedException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private final MuteEssentials plugin;
    private final File dbFile;
    private Connection connection;

    public ChestLockDatabase(MuteEssentials plugin, File folder) {
        this.plugin = plugin;
        this.dbFile = new File(folder, "chestlock.db");
    }

    /**
     * If the database cannot be opened, the connection stays null and every lookup fails.
     */
    public synchronized void init() {
        try {
            dbFile.getParentFile().mkdirs();
            connection = DriverManager.getConnection("jdbc:sqlite:" + dbFile.getAbsolutePath());
            try (Statement stmt = connection.createStatement()) {
                stmt.execute("PRAGMA busy_timeout=5000");
                stmt.executeUpdate("CREATE TABLE IF NOT EXISTS chest_locks ("
                        + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + "world TEXT NOT NULL,"
                        + "x INTEGER NOT NULL,"
                        + "y INTEGER NOT NULL,"
                        + "z INTEGER NOT NULL,"
                        + "owner_uuid TEXT NOT NULL,"
                        + "owner_name TEXT NOT NULL,"
                        + "is_public INTEGER NOT NULL DEFAULT 0,"
                        + "UNIQUE (world, x, y, z))");
                stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_chest_locks_owner ON chest_locks(owner_uuid)");
                stmt.executeUpdate("CREATE TABLE IF NOT EXISTS chest_lock_trusted ("
                        + "lock_id INTEGER NOT NULL,"
                        + "player_uuid TEXT NOT NULL,"
                        + "player_name TEXT NOT NULL,"
                        + "PRIMARY KEY (lock_id, player_uuid))");
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to initialize ChestLock database: " + e.getMessage());
            close();
        }
    }

    public synchronized void close() {
        try {
            if (connection != null && !connection.isClosed()) {
                connection.close();
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to close ChestLock database: " + e.getMessage());
        }
        connection = null;
    }

    /** The lock at this position, or null if there is none. */
    public synchronized ChestLock getLock(String world, int x, int y, int z) {
        try (PreparedStatement ps = connection().prepareStatement(
                "SELECT id, owner_uuid, owner_name, is_public FROM chest_locks WHERE world = ? AND x = ? AND y = ? AND z = ?")) {
            ps.setString(1, world);
            ps.setInt(2, x);
            ps.setInt(3, y);
            ps.setInt(4, z);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return null;
                return new ChestLock(rs.getLong("id"), UUID.fromString(rs.getString("owner_uuid")),
                        rs.getString("owner_name"), rs.getInt("is_public") != 0);
            }
        } catch (SQLException | IllegalArgumentException e) {
            throw failed("lock lookup", e);
        }
    }

    /** False if the lock could not be stored, also when this position already has one. */
    public synchronized boolean createLock(String world, int x, int y, int z, UUID ownerUuid, String ownerName) {
        try (PreparedStatement ps = connection().prepareStatement(
                "INSERT INTO chest_locks (world, x, y, z, owner_uuid, owner_name) VALUES (?, ?, ?, ?, ?, ?)")) {
            ps.setString(1, world);
            ps.setInt(2, x);
            ps.setInt(3, y);
            ps.setInt(4, z);
            ps.setString(5, ownerUuid.toString());
            ps.setString(6, ownerName);
            return ps.executeUpdate() == 1;
        } catch (SQLException | LookupFailedException e) {
            plugin.getLogger().severe("Failed to create chest lock: " + e.getMessage());
            return false;
        }
    }

    /** Removes the lock and its trusted players. */
    public synchronized void removeLock(long lockId) {
        try {
            Connection c = connection();
            try (PreparedStatement trusted = c.prepareStatement("DELETE FROM chest_lock_trusted WHERE lock_id = ?");
                 PreparedStatement lock = c.prepareStatement("DELETE FROM chest_locks WHERE id = ?")) {
                trusted.setLong(1, lockId);
                trusted.executeUpdate();
                lock.setLong(1, lockId);
                lock.executeUpdate();
            }
        } catch (SQLException | LookupFailedException e) {
            plugin.getLogger().severe("Failed to remove chest lock " + lockId + ": " + e.getMessage());
        }
    }

    /** Gives the second lock every player trusted on the first one. */
    public synchronized void copyTrusted(long fromLockId, long toLockId) {
        try (PreparedStatement ps = connection().prepareStatement(
                "INSERT OR IGNORE INTO chest_lock_trusted (lock_id, player_uuid, player_name) "
                        + "SELECT ?, player_uuid, player_name FROM chest_lock_trusted WHERE lock_id = ?")) {
            ps.setLong(1, toLockId);
            ps.setLong(2, fromLockId);
            ps.executeUpdate();
        } catch (SQLException | LookupFailedException e) {
            plugin.getLogger().severe("Failed to copy chest lock trust: " + e.getMessage());
        }
    }

    public synchronized void setPublic(long lockId, boolean isPublic) {
        try (PreparedStatement ps = connection().prepareStatement("UPDATE chest_locks SET is_public = ? WHERE id = ?")) {
            ps.setInt(1, isPublic ? 1 : 0);
            ps.setLong(2, lockId);
            ps.executeUpdate();
        } catch (SQLException | LookupFailedException e) {
            plugin.getLogger().severe("Failed to update chest lock " + lockId + ": " + e.getMessage());
        }
    }

    public synchronized int countLocks(UUID owner) {
        try (PreparedStatement ps = connection().prepareStatement("SELECT COUNT(*) FROM chest_locks WHERE owner_uuid = ?")) {
            ps.setString(1, owner.toString());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getInt(1) : 0;
            }
        } catch (SQLException e) {
            throw failed("lock count", e);
        }
    }

    /** False if the player was already trusted. */
    public synchronized boolean addTrusted(long lockId, UUID target, String targetName) {
        try (PreparedStatement ps = connection().prepareStatement(
                "INSERT OR IGNORE INTO chest_lock_trusted (lock_id, player_uuid, player_name) VALUES (?, ?, ?)")) {
            ps.setLong(1, lockId);
            ps.setString(2, target.toString());
            ps.setString(3, targetName);
            return ps.executeUpdate() == 1;
        } catch (SQLException e) {
            throw failed("trust update", e);
        }
    }

    /** False if the player was not trusted. */
    public synchronized boolean removeTrusted(long lockId, UUID target) {
        try (PreparedStatement ps = connection().prepareStatement(
                "DELETE FROM chest_lock_trusted WHERE lock_id = ? AND player_uuid = ?")) {
            ps.setLong(1, lockId);
            ps.setString(2, target.toString());
            return ps.executeUpdate() > 0;
        } catch (SQLException e) {
            throw failed("trust update", e);
        }
    }

    public synchronized boolean isTrusted(long lockId, UUID player) {
        try (PreparedStatement ps = connection().prepareStatement(
                "SELECT 1 FROM chest_lock_trusted WHERE lock_id = ? AND player_uuid = ?")) {
            ps.setLong(1, lockId);
            ps.setString(2, player.toString());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException e) {
            throw failed("trust lookup", e);
        }
    }

    private Connection connection() {
        if (connection == null) {
            throw new LookupFailedException("ChestLock database is not available", null);
        }
        return connection;
    }

    private LookupFailedException failed(String what, Exception e) {
        plugin.getLogger().severe("ChestLock " + what + " failed: " + e.getMessage());
        return new LookupFailedException(what + " failed", e);
    }
}
