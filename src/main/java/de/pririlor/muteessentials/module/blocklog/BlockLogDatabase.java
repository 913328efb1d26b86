package de.pririlor.muteessentials.module.blocklog;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * One SQLite connection is shared by the writer thread, the async purge task and every query
 * caller. All statements on it run inside synchronized(this), and that monitor is the only thing
 * serialising them. Writes reach the table only through the bounded queue and the writer thread.
 */
public class BlockLogDatabase {

    // Batched insert used by the writer thread; parameter order matches flushBatch().
    private static final String INSERT_SQL =
            "INSERT INTO block_log (timestamp, player_uuid, player_name, action, world, x, y, z, block_type, old_block_type, block_data, old_block_data, state_data) "
          + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    // Minimum interval between drop-of-entry warnings, throttles log spam when the queue stays full.
    private static final long DROP_WARN_INTERVAL_NANOS = 30_000_000_000L;

    // "#"-prefixed non-player sources that are still logged. Any other "#" source is discarded.
    private static final Set<String> KEEP_NATURAL = Set.of(
            "#explosion","#tnt","#tnt_minecart","#minecart_tnt","#creeper","#wither","#wither_skeleton",
            "#wither_skull","#ender_dragon","#ghast","#fireball","#small_fireball","#dragon_fireball",
            "#end_crystal","#wind_charge","#breeze_wind_charge","#respawn_anchor","#bed",
            "#fire","#piston","#hanging_break","#dispenser","#growth","#sponge","#hopper",
            "#enderman","#silverfish","#ravager","#falling_block",
            "#zombie","#zombie_villager","#husk","#drowned","#sheep","#rabbit","#snowman","#snow_golem","#villager");

    // Default auto-purge retention. The periodic DELETE runs in an async scheduler task so the main
    // thread never blocks. Overridable via BlockLog.RetentionDays.
    private static final long DEFAULT_RETENTION_DAYS = 30;
    /**
     * 20 ticks/s × 3,600 s × 6 = 432,000 ticks.
     */
    private static final long PURGE_INTERVAL_TICKS = 20L * 60L * 60L * 6L;  // every 6 h
    /**
     * 20 × 30 = 600 ticks.
     */
    private static final long PURGE_INITIAL_DELAY_TICKS = 20L * 30L;        // 30 s after init

    private final JavaPlugin plugin;
    private final File dbFile;
    private Connection connection;

    // Async write pipeline so logAction() never blocks the main thread.
    private LinkedBlockingQueue<LogEntry> writeQueue;
    private Thread writerThread;
    /**
     * Volatile so the writer thread and the purge task see close()'s write without locking.
     */
    private volatile boolean shuttingDown = false;

    // Diagnostics for queue overflow.
    private final AtomicLong droppedCount = new AtomicLong();
    /** Entries queued and not yet through flushBatch, the one still in the writer's hands included. */
    private final AtomicLong unwritten = new AtomicLong();
    private volatile long lastDropWarnNanos = 0L;

    // Tunables read once at init().
    private int batchSize;
    private long flushIntervalMs;
    private static final String SELECT_COLS =
            "timestamp, player_uuid, player_name, action, world, x, y, z, "
          + "block_type, old_block_type, block_data, old_block_data, state_data";

    /**
     * Opens nothing; init() must run first, and until then connection and writeQueue are null.
     */
    public BlockLogDatabase(JavaPlugin plugin, File dataFolder) {
        this.plugin = plugin;
        this.dbFile = new File(dataFolder, "blocklog.db");
    }

    /**
     * If the SQL setup fails, this returns before the queue, writer and purge timer exist.
     * logAction then does nothing, getQueueDepth reports 0, and the lookups, rollback, restore
     * and deleteEntry report unavailable.
     */
    public void init() {
        plugin.getLogger().info("BlockLog init: opening database " + dbFile.getAbsolutePath());
        try {
            connection = DriverManager.getConnection("jdbc:sqlite:" + dbFile.getAbsolutePath());
            try (Statement stmt = connection.createStatement()) {
                plugin.getLogger().info("BlockLog init: applying PRAGMAs");
                // ── PRAGMAs for high-volume append-only workload ─────────────────
                stmt.execute("PRAGMA journal_mode=WAL");
                stmt.execute("PRAGMA synchronous=NORMAL");      // safe with WAL, big write throughput win
                stmt.execute("PRAGMA temp_store=MEMORY");
                // A negative value is in KiB: 64,000 KiB = 65,536,000 bytes.
                stmt.execute("PRAGMA cache_size=-64000");       // 64 MB page cache
                stmt.execute("PRAGMA mmap_size=268435456");     // 256 MB mmap, faster reads
                // Waits up to 5,000 ms for a lock held by another connection before failing busy.
                stmt.execute("PRAGMA busy_timeout=5000");

                // rolled_back is not in INSERT_SQL, so new rows take the default 0 and count as
                // active for rollback.
                stmt.executeUpdate("CREATE TABLE IF NOT EXISTS block_log (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "timestamp BIGINT NOT NULL," +
                        "player_uuid TEXT NOT NULL," +
                        "player_name TEXT NOT NULL," +
                        "action INTEGER NOT NULL," +
                        "world TEXT NOT NULL," +
                        "x INTEGER NOT NULL," +
                        "y INTEGER NOT NULL," +
                        "z INTEGER NOT NULL," +
                        "block_type TEXT NOT NULL," +
                        "old_block_type TEXT DEFAULT ''," +
                        "block_data TEXT DEFAULT ''," +
                        "old_block_data TEXT DEFAULT ''," +
                        "state_data TEXT DEFAULT ''," +
                        "rolled_back INTEGER DEFAULT 0)");

                // Migrate existing databases that do not yet have the new columns
                addColumnIfMissing(stmt, "block_data",     "TEXT DEFAULT ''");
                // On a fresh table these columns already exist, so the ALTERs fail and are
                // ignored.
                addColumnIfMissing(stmt, "old_block_data", "TEXT DEFAULT ''");
                addColumnIfMissing(stmt, "state_data",     "TEXT DEFAULT ''");

                // Indexes for lookup paths. Composite (world, x, y, z) covers cell and area lookups
                // as a prefix scan. "DROP INDEX IF EXISTS" retires the superseded idx_player.
                stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_pos ON block_log(world, x, y, z)");
                // Composite player lookups: rollback filters by player and time window together.
                stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_player_time ON block_log(player_uuid, timestamp DESC)");
                stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_name_time ON block_log(player_name, timestamp DESC)");
                stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_time ON block_log(timestamp)");
                // Runs after the replacement indexes exist.
                stmt.executeUpdate("DROP INDEX IF EXISTS idx_player");
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to initialize BlockLog database: " + e.getMessage());
            return;
        }

        // Read tunables (BlockLog.* keys).
        int queueSize = Math.max(100, plugin.getConfig().getInt("BlockLog.QueueSize", 50000));
        this.batchSize = Math.max(1, plugin.getConfig().getInt("BlockLog.BatchSize", 500));
        // The 50 ms floor bounds how often the idle writer wakes.
        this.flushIntervalMs = Math.max(50L, plugin.getConfig().getLong("BlockLog.FlushIntervalMs", 1000L));
        writeQueue = new LinkedBlockingQueue<>(queueSize);
        // Daemon, so the writer alone cannot keep the JVM alive.
        writerThread = new Thread(this::writeLoop, "MuteEssentials-BlockLog-Writer");
        writerThread.setDaemon(true);
        writerThread.start();
        plugin.getLogger().info("BlockLog init: writer thread started (queue=" + queueSize
                + ", batch=" + batchSize + ", flush=" + flushIntervalMs + "ms)");

        // Periodic auto-purge: keeps the log bounded to RetentionDays. The DELETE itself goes through
        // purge(), which takes the shared connection monitor, serialising against the writer's flush
        // and the async lookup/rollback queries.
        Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::runPurge,
                PURGE_INITIAL_DELAY_TICKS, PURGE_INTERVAL_TICKS);
    }

    /**
     * One purge cycle: delete entries older than BlockLog.RetentionDays. Best-effort — a failure
     * here must never take the plugin down (e.g. a transiently locked DB).
     */
    private void runPurge() {
        if (shuttingDown) return;
        // Floor of one day. At 30 days the cutoff is now minus 2,592,000,000 ms.
        long days = Math.max(1, plugin.getConfig().getLong("BlockLog.RetentionDays", DEFAULT_RETENTION_DAYS));
        long cutoff = System.currentTimeMillis() - days * 86_400_000L;
        try {
            // purge() catches SQLException itself and returns 0. The Throwable catch covers
            // unchecked errors.
            int deleted = purge(cutoff);
            if (deleted > 0) {
                plugin.getLogger().info("BlockLog purge: removed " + deleted + " entries older than " + days + " days");
            }
        } catch (Throwable t) {
            plugin.getLogger().warning("BlockLog purge failed: " + t.getMessage());
        }
    }

    /**
     * Every SQLException is swallowed, not only the duplicate-column one. Column and definition
     * are concatenated into the SQL, so only literal constants are passed.
     */
    private void addColumnIfMissing(Statement stmt, String column, String def) {
        try {
            stmt.executeUpdate("ALTER TABLE block_log ADD COLUMN " + column + " " + def);
        } catch (SQLException ignored) {
            // Column already exists — harmless when re-running initialisation
        }
    }

    /**
     * Block the calling thread until all queued log entries have been flushed to SQLite (or the
     * timeout elapses).
     *
     * No-op when called from the main/server thread — main must never sleep.
     */
    public void awaitPendingWrites(long timeoutMillis) {
        // Before init, or after a failed init, there is nothing to wait for.
        if (writeQueue == null) return;
        // Returns at once on the main thread, so a lookup from there may miss the newest entries.
        if (Bukkit.isPrimaryThread()) return;
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (unwritten.get() > 0 && System.currentTimeMillis() < deadline) {
            try { Thread.sleep(10); }
            catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
        }
        if (unwritten.get() > 0) {
            plugin.getLogger().warning("BlockLog still had queued entries after " + timeoutMillis
                    + " ms, the lookup may miss the newest actions.");
        }
        // The count drops only once a batch is through flushBatch(), so a drained queue whose
        // batch is still in flight is waited for too.
    }

    /**
     * Keeps looping after shuttingDown until the queue is empty, so close() drains what is still
     * queued, bounded by its 10 s join. When idle, the poll timeout wakes the loop every
     * flushIntervalMs to re-check the flag. Each batch holds at most batchSize entries: with 500,
     * that is the first entry plus up to 499 more.
     */
    private void writeLoop() {
        // Reused for every batch and cleared before each fill.
        List<LogEntry> batch = new ArrayList<>(batchSize);
        while (!shuttingDown || !writeQueue.isEmpty()) {
            try {
                LogEntry first = writeQueue.poll(flushIntervalMs, TimeUnit.MILLISECONDS);
                // Timed out with nothing queued: go back and re-check the exit condition.
                if (first == null) continue;
                batch.clear();
                batch.add(first);
                writeQueue.drainTo(batch, batchSize - 1);
                try { flushBatch(batch); } finally { unwritten.addAndGet(-batch.size()); }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                plugin.getLogger().warning("BlockLog writer thread interrupted, exiting");
                return;
            } catch (Throwable t) {
                if (!shuttingDown) plugin.getLogger().log(Level.SEVERE, "BlockLog writer error", t);
            }
        }
    }

    private void flushBatch(List<LogEntry> batch) {
        if (batch.isEmpty()) return;
        // Close-safety: skip silently when the connection has already been torn down (e.g. drain
        // races with close() during shutdown, the batch is dropped).
        try { if (connection == null || connection.isClosed()) return; }
        catch (SQLException ignored) { return; }
        // Hold the connection monitor across the whole setAutoCommit/execute/commit cycle so lookups,
        // rollbacks and purge on the shared connection never interleave with an open batch.
        synchronized (this) {
            try {
                // With autocommit off the batch commits as one transaction, so 500 rows cost one
                // commit instead of 500.
                connection.setAutoCommit(false);
                try (PreparedStatement ps = connection.prepareStatement(INSERT_SQL)) {
                    for (LogEntry entry : batch) {
                        ps.setLong(1, entry.timestamp());
                        ps.setString(2, entry.playerUuid());
                        ps.setString(3, entry.playerName());
                        ps.setInt(4, entry.action());
                        ps.setString(5, entry.world());
                        ps.setInt(6, entry.x());
                        ps.setInt(7, entry.y());
                        ps.setInt(8, entry.z());
                        ps.setString(9, entry.blockType());
                        ps.setString(10, entry.oldBlockType());
                        // Nulls are stored as "" to match the column defaults. safe() maps a NULL
                        // read back to "".
                        ps.setString(11, entry.blockData() == null ? "" : entry.blockData());
                        ps.setString(12, entry.oldBlockData() == null ? "" : entry.oldBlockData());
                        ps.setString(13, entry.stateData() == null ? "" : entry.stateData());
                        ps.addBatch();
                    }
                    ps.executeBatch();
                }
                connection.commit();
            } catch (SQLException e) {
                if (!shuttingDown) plugin.getLogger().severe("Failed to flush BlockLog batch (" + batch.size() + "): " + e.getMessage());
                // On failure the whole batch is rolled back and lost. Its entries are not
                // re-queued and not counted in droppedCount.
                try { connection.rollback(); } catch (SQLException ignored) {}
            } finally {
                // Autocommit is restored so lookups, rollback and purge on the shared connection
                // commit statement by statement again.
                try { connection.setAutoCommit(true); } catch (SQLException ignored) {}
            }
        }
    }

    /**
     * Runs on the caller's thread and never blocks, because offer() returns at once. LoggingActive
     * is read on every call, so toggling it needs no re-init. A null player name passes the "#"
     * filter.
     */
    public void logAction(LogEntry entry) {
        if (!plugin.getConfig().getBoolean("BlockLog.LoggingActive", true)) return;
        if (shuttingDown || writeQueue == null) return;
        // Filter out "#" sources that are not in KEEP_NATURAL; player entries are never affected.
        String name = entry.playerName();
        // Exact, case-sensitive membership test.
        if (name != null && name.startsWith("#") && !KEEP_NATURAL.contains(name)) return;
        // offer() returns false when the queue is full — under sustained overload that means
        // dropping the entry instead of blocking the tick thread. We rate-limit the warning so a
        // surging queue doesn't spam the log every tick.
        unwritten.incrementAndGet();
        if (!writeQueue.offer(entry)) {
            unwritten.decrementAndGet();
            // Cumulative since init and never reset.
            long total = droppedCount.incrementAndGet();
            long now = System.nanoTime();
            if (now - lastDropWarnNanos > DROP_WARN_INTERVAL_NANOS) {
                lastDropWarnNanos = now;
                plugin.getLogger().warning("BlockLog queue full, dropped " + total
                        + " entries so far. Raise BlockLog.QueueSize, BlockLog.BatchSize, "
                        + "or shorten BlockLog.FlushIntervalMs.");
            }
        }
    }

    /**
     * The flag is set first so logAction stops enqueueing and the writer exits once the queue is
     * drained. The connection closes only after the join. If the writer is still running after 10
     * s, flushBatch's closed check drops its batch. The purge timer keeps firing, but runPurge
     * returns early on the flag.
     */
    public void close() {
        shuttingDown = true;
        if (writerThread != null) {
            try { writerThread.join(10_000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        try {
            if (connection != null && !connection.isClosed()) {
                connection.close();
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to close BlockLog database: " + e.getMessage());
        }
    }

    // ── Shared result-set mapper ──────────────────────────────────────────────

    private LogEntry readEntry(ResultSet rs) throws SQLException {
        // Columns are read by name, so every SELECT list must include all of these.
        return new LogEntry(
                rs.getLong("timestamp"),
                rs.getString("player_uuid"),
                rs.getString("player_name"),
                rs.getInt("action"),
                rs.getString("world"),
                rs.getInt("x"),
                rs.getInt("y"),
                rs.getInt("z"),
                rs.getString("block_type"),
                rs.getString("old_block_type"),
                safe(rs, "block_data"),
                safe(rs, "old_block_data"),
                safe(rs, "state_data")
        );
    }

    /**
     * Returns "" for NULL and for a column missing from the result set.
     */
    private String safe(ResultSet rs, String col) {
        try { String v = rs.getString(col); return v == null ? "" : v; }
        catch (SQLException e) { return ""; }
    }

    // ── Lookup ────────────────────────────────────────────────────────────────

    public List<LogEntry> lookup(String world, int x, int y, int z, int radius, long sinceTimestamp, String playerName) {
        // Defaults: no block or action filter, 100 rows.
        return lookup(world, x, y, z, radius, sinceTimestamp, playerName, null, null, 100);
    }

    /**
     * Exact-cell history: returns every logged change at the given block (world + x, y, z) no matter
     * who placed/broke it (no player filter, no time window, no radius). Newest entries first,
     * capped at {@code limit} rows.
     */
    public List<LogEntry> lookupExact(String world, int x, int y, int z, int limit) {
        // There is no rolled_back filter, so rolled-back rows are listed too. The WHERE clause
        // uses every column of idx_pos.
        List<LogEntry> results = new ArrayList<>();
        if (unavailable()) return results;
        // Same shared connection and monitor as lookup(), so the query cannot interleave with a
        // purge() or flushBatch() transaction.
        synchronized (this) {
            try (PreparedStatement ps = connection.prepareStatement(
                    "SELECT timestamp, player_uuid, player_name, action, world, x, y, z, "
                    + "block_type, old_block_type, block_data, old_block_data, state_data "
                    + "FROM block_log WHERE world=? AND x=? AND y=? AND z=? "
                    + "ORDER BY timestamp DESC, rowid DESC LIMIT ?")) {
                ps.setString(1, world);
                ps.setInt(2, x);
                ps.setInt(3, y);
                ps.setInt(4, z);
                ps.setInt(5, limit);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        results.add(readEntry(rs));
                    }
                }
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to lookup exact: " + e.getMessage());
            }
        }
        return results;
    }

    /**
     * @param playerName     exact player_name match, null = all players
     * @param blockFilter    substring match against block_type, null = all blocks
     * @param actionFilter   exact action code (see {@link LogEntry}), null = all actions
     * @param limit          max rows returned
     */
    public List<LogEntry> lookup(String world, int x, int y, int z, int radius, long sinceTimestamp,
                                  String playerName, String blockFilter,
                                  Integer actionFilter, int limit) {
        // Since is inclusive. A radius above zero adds an axis-aligned cube of side 2r+1: r = 5 at
        // x = 100 covers x 95..105. A radius of zero or less adds no position filter at all, not a
        // single cell. A null world means all worlds.
        List<LogEntry> results = new ArrayList<>();
        if (unavailable()) return results;

        StringBuilder sql = new StringBuilder();
        // Explicit column list (not SELECT *): readEntry resolves columns by name.
        sql.append("SELECT ")
           .append(SELECT_COLS)
           .append(" FROM block_log WHERE timestamp >= ?");

        List<Object> params = new ArrayList<>();
        params.add(sinceTimestamp);

        if (world != null) {
            sql.append(" AND world = ?");
            params.add(world);
        }

        if (radius > 0) {
            sql.append(" AND x >= ? AND x <= ? AND y >= ? AND y <= ? AND z >= ? AND z <= ?");
            params.add(x - radius);
            params.add(x + radius);
            params.add(y - radius);
            params.add(y + radius);
            params.add(z - radius);
            params.add(z + radius);
        }

        // An empty name is treated like null and matches every player.
        if (playerName != null && !playerName.isEmpty()) {
            sql.append(" AND player_name = ?");
            params.add(playerName);
        }

        if (blockFilter != null && !blockFilter.isEmpty()) {
            // Substring match on block_type, e.g. "bed" matches WHITE_BED.
            sql.append(" AND block_type LIKE ?");
            // Any % or _ inside the filter also acts as a wildcard.
            params.add("%" + blockFilter.toUpperCase() + "%");
        }

        if (actionFilter != null) {
            sql.append(" AND action = ?");
            params.add(actionFilter);
        }

        // rowid tie-breaker: rows sharing one timestamp come back in reverse insert order.
        sql.append(" ORDER BY timestamp DESC, rowid DESC LIMIT ").append(limit);

        // Span the SELECT and its row scan inside the monitor: an open ResultSet belongs to the
        // shared connection, so a concurrent flushBatch from the writer thread must not run mid-read.
        synchronized (this) {
            try (PreparedStatement ps = connection.prepareStatement(sql.toString())) {
                for (int i = 0; i < params.size(); i++) {
                    Object param = params.get(i);
                    // Parameters are bound in list order, which must follow placeholder order.
                    // Timestamps are boxed as Long and coordinates as Integer, which selects the
                    // setter.
                    if (param instanceof Long) {
                        ps.setLong(i + 1, (Long) param);
                    } else if (param instanceof Integer) {
                        ps.setInt(i + 1, (Integer) param);
                    } else {
                        ps.setString(i + 1, param.toString());
                    }
                }

                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        results.add(readEntry(rs));
                    }
                }
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to lookup block log: " + e.getMessage());
            }
        }

        return results;
    }

    /**
     * Hard-delete the block_log row matching timestamp, player UUID and action.
     * Returns true only when exactly one row was removed.
     */
    public boolean deleteEntry(long timestamp, String playerUuid, int action) {
        if (unavailable()) return false;
        synchronized (this) {
            try (PreparedStatement ps = connection.prepareStatement(
                    "DELETE FROM block_log WHERE timestamp = ? AND player_uuid = ? AND action = ?")) {
                ps.setLong(1, timestamp);
                ps.setString(2, playerUuid);
                ps.setInt(3, action);
                // Position is not part of the match. Rows sharing timestamp, UUID and action are
                // all deleted, and the call then returns false because the count is not 1.
                return ps.executeUpdate() == 1;
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to delete entry: " + e.getMessage());
                return false;
            }
        }
    }

    /**
     * Death entries (action 3) whose player_name matches the given name, newest first.
     */
    public List<LogEntry> lookupDeaths(String playerName, int limit) {
        // There is no rowid tie-breaker, so rows with equal timestamps come back in no fixed
        // order.
        List<LogEntry> results = new ArrayList<>();
        if (unavailable()) return results;
        synchronized (this) {
            try (PreparedStatement ps = connection.prepareStatement(
                    "SELECT timestamp, player_uuid, player_name, action, world, x, y, z, "
                            + "block_type, old_block_type, block_data, old_block_data, state_data "
                            + "FROM block_log WHERE player_name = ? AND action = 3 "
                            + "ORDER BY timestamp DESC LIMIT ?")) {
                ps.setString(1, playerName);
                ps.setInt(2, limit);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        results.add(readEntry(rs));
                    }
                }
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to lookup deaths: " + e.getMessage());
            }
        }
        return results;
    }

    /**
     * Fetch all entries for a player since a timestamp, newest first.
     */
    public List<LogEntry> lookupPlayer(String playerName, long sinceTimestamp, int limit) {
        // Served by idx_name_time.
        List<LogEntry> results = new ArrayList<>();
        if (unavailable()) return results;
        synchronized (this) {
            try (PreparedStatement ps = connection.prepareStatement(
                    "SELECT timestamp, player_uuid, player_name, action, world, x, y, z, "
                            + "block_type, old_block_type, block_data, old_block_data, state_data "
                            + "FROM block_log "
                            + "WHERE player_name = ? AND timestamp >= ? "
                            + "ORDER BY timestamp DESC, rowid DESC LIMIT ?")) {
                ps.setString(1, playerName);
                ps.setLong(2, sinceTimestamp);
                ps.setInt(3, limit);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        results.add(readEntry(rs));
                    }
                }
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to lookup player log: " + e.getMessage());
            }
        }
        return results;
    }

    // ── Rollback / Restore ───────────────────────────────────────────────────

    /** Logs and returns true when the SQLite connection failed during init (e.g. locked file), so the caller skips its query. */
    private boolean unavailable() {
        // Checks only for null, not for a closed connection.
        if (connection != null) return false;
        plugin.getLogger().severe("BlockLog database is not available, the query was skipped.");
        return true;
    }

    /** Returns matching entries for inspection before rollback is applied. */
    public List<LogEntry> lookupForRollback(String playerName, String playerUuid,
                                            String world, int x, int y, int z, int radius,
                                            long sinceTimestamp, boolean rolledBack) {
        List<LogEntry> results = new ArrayList<>();
        if (unavailable()) return results;
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ").append(SELECT_COLS).append(" FROM block_log WHERE ");
        List<Object> params = new ArrayList<>();

        // With a UUID, rows match on either the name or the UUID, so entries stored under an
        // earlier name are still found.
        if (playerUuid == null) {
            sql.append("player_name = ?");
            params.add(playerName);
        } else {
            sql.append("(player_name = ? OR player_uuid = ?)");
            params.add(playerName);
            params.add(playerUuid);
        }

        // There is no upper time bound and no LIMIT here: every match is returned, unlike
        // rollback() and restore().
        sql.append(" AND timestamp >= ? AND rolled_back = ?");
        params.add(sinceTimestamp);
        // rolledBack=true selects entries already rolled back, false selects the active ones.
        // No action-type filter is applied here.
        params.add(rolledBack ? 1 : 0);

        if (world != null) {
            sql.append(" AND world = ?");
            params.add(world);
        }
        if (radius > 0) {
            sql.append(" AND x >= ? AND x <= ? AND y >= ? AND y <= ? AND z >= ? AND z <= ?");
            params.add(x - radius); params.add(x + radius);
            params.add(y - radius); params.add(y + radius);
            params.add(z - radius); params.add(z + radius);
        }

        // rowid DESC tie-breaker: rows sharing one timestamp come back newest insert first.
        sql.append(" ORDER BY timestamp DESC, rowid DESC");

        synchronized (this) {
            try (PreparedStatement ps = connection.prepareStatement(sql.toString())) {
                for (int i = 0; i < params.size(); i++) {
                    Object param = params.get(i);
                    if (param instanceof Long) ps.setLong(i + 1, (Long) param);
                    else if (param instanceof Integer) ps.setInt(i + 1, (Integer) param);
                    else ps.setString(i + 1, param.toString());
                }
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        results.add(readEntry(rs));
                    }
                }
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to lookup for rollback: " + e.getMessage());
            }
        }
        return results;
    }

    /** Marks block changes by the given player in the given filter as rolled back. Returns rows affected. */
    public int rollback(String playerName, String playerUuid, String world,
                        int x, int y, int z, int radius,
                        long sinceTimestamp, long untilTimestamp) {
        // Only sets the flag and changes no blocks here. Only actions 0, 1, 4 and 5 are flagged,
        // so death entries (action 3) never are. The rolled_back = 0 condition means a repeated
        // call flags nothing new, and the return value counts only newly flagged rows. Both time
        // bounds are inclusive.
        if (unavailable()) return 0;
        StringBuilder sql = new StringBuilder("UPDATE block_log SET rolled_back = 1 WHERE ");
        List<Object> params = new ArrayList<>();

        if (playerUuid == null) {
            sql.append("player_name = ?");
            params.add(playerName);
        } else {
            sql.append("(player_name = ? OR player_uuid = ?)");
            params.add(playerName);
            params.add(playerUuid);
        }

        sql.append(" AND timestamp >= ? AND timestamp <= ? AND action IN (0, 1, 4, 5) AND rolled_back = 0");
        params.add(sinceTimestamp);
        params.add(untilTimestamp);

        if (world != null) {
            sql.append(" AND world = ?");
            params.add(world);
        }
        if (radius > 0) {
            sql.append(" AND x >= ? AND x <= ? AND y >= ? AND y <= ? AND z >= ? AND z <= ?");
            params.add(x - radius); params.add(x + radius);
            params.add(y - radius); params.add(y + radius);
            params.add(z - radius); params.add(z + radius);
        }

        synchronized (this) {
            try (PreparedStatement ps = connection.prepareStatement(sql.toString())) {
                for (int i = 0; i < params.size(); i++) {
                    Object param = params.get(i);
                    if (param instanceof Long) ps.setLong(i + 1, (Long) param);
                    else if (param instanceof Integer) ps.setInt(i + 1, (Integer) param);
                    else ps.setString(i + 1, param.toString());
                }
                return ps.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to rollback: " + e.getMessage());
                return 0;
            }
        }
    }

    /** Clears the rolled_back flag so entries are included in rollback queries again. */
    public int restore(String playerName, String playerUuid, String world,
                       int x, int y, int z, int radius,
                       long sinceTimestamp, long untilTimestamp) {
        // Mirror of rollback(): same filters and action set, but only rows currently flagged 1 are
        // cleared.
        if (unavailable()) return 0;
        StringBuilder sql = new StringBuilder("UPDATE block_log SET rolled_back = 0 WHERE ");
        List<Object> params = new ArrayList<>();

        if (playerUuid == null) {
            sql.append("player_name = ?");
            params.add(playerName);
        } else {
            sql.append("(player_name = ? OR player_uuid = ?)");
            params.add(playerName);
            params.add(playerUuid);
        }

        sql.append(" AND timestamp >= ? AND timestamp <= ? AND action IN (0, 1, 4, 5) AND rolled_back = 1");
        params.add(sinceTimestamp);
        params.add(untilTimestamp);

        if (world != null) {
            sql.append(" AND world = ?");
            params.add(world);
        }
        if (radius > 0) {
            sql.append(" AND x >= ? AND x <= ? AND y >= ? AND y <= ? AND z >= ? AND z <= ?");
            params.add(x - radius); params.add(x + radius);
            params.add(y - radius); params.add(y + radius);
            params.add(z - radius); params.add(z + radius);
        }

        synchronized (this) {
            try (PreparedStatement ps = connection.prepareStatement(sql.toString())) {
                for (int i = 0; i < params.size(); i++) {
                    Object param = params.get(i);
                    if (param instanceof Long) ps.setLong(i + 1, (Long) param);
                    else if (param instanceof Integer) ps.setInt(i + 1, (Integer) param);
                    else ps.setString(i + 1, param.toString());
                }
                return ps.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to restore: " + e.getMessage());
                return 0;
            }
        }
    }

    // ── Purge ─────────────────────────────────────────────────────────────────

    public int purge(long olderThan) {
        // The delete excludes the cutoff itself (strictly older only) and runs as one autocommit
        // statement. A large delete holds the monitor throughout, stalling the writer and every
        // query until it finishes.
        synchronized (this) {
            try (PreparedStatement ps = connection.prepareStatement(
                    "DELETE FROM block_log WHERE timestamp < ?")) {
                ps.setLong(1, olderThan);
                return ps.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to purge block log: " + e.getMessage());
                return 0;
            }
        }
    }

    // ── Diagnostics ───────────────────────────────────────────────────────────

    /** Current size of the write queue. */
    public int getQueueDepth() {
        // Counts entries still waiting in the queue, not the batch currently being flushed.
        return writeQueue == null ? 0 : writeQueue.size();
    }

    /** Total entries lost because the queue was full at submission time. */
    public long getDroppedCount() {
        return droppedCount.get();
    }
}
