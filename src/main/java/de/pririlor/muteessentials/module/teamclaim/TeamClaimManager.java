/*
 * Manages clan territory claims stored in the plugin's data configuration under "Clans.<name>":
 * checking a new region, saving and removing claims, looking up the claim at a location, and
 * checking membership and trust. A claim is an inclusive X/Z rectangle in one world. A clan can
 * hold numbered entries under "claims" plus a single older entry under "claim", which is reported
 * with the id "legacy". Location lookups go through a grid index that is built on first use and
 * cleared only by invalidateClaimIndex, so lookups see the stored claims as they were at the last
 * rebuild. Each write method sets modifiedAt through touch and then saves through the data
 * manager.
 */
package de.pririlor.muteessentials.module.teamclaim;

import de.pririlor.muteessentials.MuteEssentials;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

public class TeamClaimManager {

    /**
     * Supplies the data manager, the plugin config, the messages and the scheduler owner used by
     * every method here.
     */
    private final MuteEssentials plugin;

    public TeamClaimManager(MuteEssentials plugin) {
        this.plugin = plugin;
    }

    /**
     * claimId is either a numeric key under "claims" or "legacy", the same ids accepted by
     * removeClaim and getClaimBounds.
     */
    public record ClaimResult(String clanName, String claimId) {}

    /**
     * Raster-Index fuer {@link #findClaimForLocation(Location)}: die Claims werden
     * in 256er-Zellen einsortiert; Treffer werden exakt nachgeprueft.
     * Wird ueber invalidateClaimIndex() verworfen und beim naechsten Zugriff neu aufgebaut.
     */
    private volatile java.util.Map<Long, java.util.List<IndexedClaim>> claimIndex = null;
    /**
     * Arithmetic shift floors toward negative infinity, so x = 255 falls in cell 0, x = 256 in
     * cell 1, and x = -1 in cell -1.
     */
    private static final int CELL_SHIFT = 8; // 256er-Zellen

    /**
     * Bounds are normalized when the claim is built, so min <= max on both axes and both ends are
     * inclusive.
     */
    private record IndexedClaim(String clanName, String claimId, String world,
                                int minX, int maxX, int minZ, int maxZ) {
        boolean contains(String w, int x, int z) {
            // The world is compared again because cell keys mix in only the world's hash code, so
            // a key alone does not identify a world.
            return world.equals(w) && x >= minX && x <= maxX && z >= minZ && z <= maxZ;
        }
    }

    /**
     * The next call to index() finds null and rebuilds the index from the current data.
     */
    public void invalidateClaimIndex() {
        claimIndex = null;
    }

    /**
     * Takes block coordinates, not cell numbers. Masking to 32 bits stops a negative cell from
     * sign-extending over the upper half. For example, x = 300 and z = -10 give cx = 1 and cz =
     * 0xFFFFFFFF, packed as (1 << 32) | 0xFFFFFFFF, then multiplied by 31 plus the world hash.
     * Different cells and worlds can map to one key, which is why candidates are checked again
     * with contains.
     */
    private static long cellKey(String world, int x, int z) {
        long cx = (x >> CELL_SHIFT) & 0xFFFFFFFFL;
        long cz = (z >> CELL_SHIFT) & 0xFFFFFFFFL;
        return ((cx << 32) | cz) * 31 + world.hashCode();
    }

    /** Baut den Index bei Bedarf aus den gespeicherten Claims auf. */
    private java.util.Map<Long, java.util.List<IndexedClaim>> index() {
        // The volatile field is read once into a local, so a concurrent invalidate between the
        // check and the return cannot make this method return null.
        java.util.Map<Long, java.util.List<IndexedClaim>> current = claimIndex;
        if (current != null) return current;

        java.util.Map<Long, java.util.List<IndexedClaim>> built = new java.util.HashMap<>();
        org.bukkit.configuration.file.FileConfiguration data = plugin.getDataManager().getData();
        org.bukkit.configuration.ConfigurationSection clans = data.getConfigurationSection("Clans");
        // With no Clans section, an empty map is cached, and every lookup returns null until the
        // index is invalidated.
        if (clans == null) return claimIndex = built;

        for (String clanName : clans.getKeys(false)) {
            String legacy = "Clans." + clanName + ".claim";
            // The old single claim is indexed with the id "legacy", ahead of the clan's numbered
            // claims.
            if (data.isSet(legacy)) addToIndex(built, data, legacy, clanName, "legacy");

            org.bukkit.configuration.ConfigurationSection claims
                    = data.getConfigurationSection("Clans." + clanName + ".claims");
            if (claims == null) continue;
            for (String id : claims.getKeys(false))
                addToIndex(built, data, "Clans." + clanName + ".claims." + id, clanName, id);
        }
        claimIndex = built;
        return built;
    }

    /**
     * Entries without a world are skipped. Missing coordinates read as 0 through getInt's default.
     */
    private void addToIndex(java.util.Map<Long, java.util.List<IndexedClaim>> target,
                            org.bukkit.configuration.file.FileConfiguration data,
                            String base, String clanName, String claimId) {
        String world = data.getString(base + ".world");
        if (world == null) return;
        int x1 = data.getInt(base + ".x1");
        int z1 = data.getInt(base + ".z1");
        int x2 = data.getInt(base + ".x2");
        int z2 = data.getInt(base + ".z2");
        IndexedClaim claim = new IndexedClaim(clanName, claimId, world,
                Math.min(x1, x2), Math.max(x1, x2), Math.min(z1, z2), Math.max(z1, z2));

        // Registers the claim in every cell it touches, both ends included. For example, minX =
        // -10 and maxX = 300 cover cells -1, 0 and 1.
        for (int cx = claim.minX() >> CELL_SHIFT; cx <= claim.maxX() >> CELL_SHIFT; cx++) {
            for (int cz = claim.minZ() >> CELL_SHIFT; cz <= claim.maxZ() >> CELL_SHIFT; cz++) {
                // Shifting the cell number back to a block coordinate lets cellKey's own shift
                // return the same cell number.
                target.computeIfAbsent(cellKey(world, cx << CELL_SHIFT, cz << CELL_SHIFT),
                        k -> new java.util.ArrayList<>()).add(claim);
            }
        }
    }

    /**
     * Returns the first claim in the cell's list that contains the block. List order follows the
     * build: clans in key order, each with its legacy claim first. Y is ignored. Returns null for
     * a null location or world, or when nothing matches.
     */
    public ClaimResult findClaimForLocation(Location loc) {
        if (loc == null || loc.getWorld() == null) return null;
        String worldName = loc.getWorld().getName();
        int x = loc.getBlockX();
        int z = loc.getBlockZ();

        // This call may trigger a full rebuild of the index.
        java.util.List<IndexedClaim> candidates = index().get(cellKey(worldName, x, z));
        if (candidates == null) return null;
        for (IndexedClaim claim : candidates) {
            if (claim.contains(worldName, x, z))
                return new ClaimResult(claim.clanName(), claim.claimId());
        }
        return null;
    }

    /**
     * Reads the bounds straight from the data instead of the index. A missing world reads as null,
     * so the equals check fails and false is returned.
     */
    private boolean matchesClaim(org.bukkit.configuration.file.FileConfiguration data,
                                 String base, String world, int x, int y, int z) {
        if (!world.equals(data.getString(base + ".world"))) return false;

        int x1 = data.getInt(base + ".x1");
        int z1 = data.getInt(base + ".z1");
        int x2 = data.getInt(base + ".x2");
        int z2 = data.getInt(base + ".z2");

        // Y wird bewusst NICHT gegen den Claim-Bereich geprueft.
        return x >= Math.min(x1, x2) && x <= Math.max(x1, x2)
                && z >= Math.min(z1, z2) && z <= Math.max(z1, z2);
    }

    /**
     * Either clan membership or an entry in the clan's trusted list allows interaction.
     */
    public boolean canInteract(Player player, String clanName) {
        return isMember(player, clanName) || isTrusted(player, clanName);
    }

    public boolean isMember(Player player, String clanName) {
        return isMember(player.getUniqueId().toString(), clanName);
    }

    /**
     * A UUID counts as a member if it is the leader or appears in the officers or members lists.
     * Missing lists read as empty.
     */
    public boolean isMember(String uuid, String clanName) {
        org.bukkit.configuration.file.FileConfiguration data = plugin.getDataManager().getData();
        return uuid.equals(data.getString("Clans." + clanName + ".leader"))
                || data.getStringList("Clans." + clanName + ".officers").contains(uuid)
                || data.getStringList("Clans." + clanName + ".members").contains(uuid);
    }

    /**
     * The trusted list is separate from membership, so trusted players are not counted by
     * isMember.
     */
    public boolean isTrusted(Player player, String clanName) {
        return plugin.getDataManager().getData()
                .getStringList("Clans." + clanName + ".trusted")
                .contains(player.getUniqueId().toString());
    }

    public void addTrusted(String clanName, String uuid) {
        org.bukkit.configuration.file.FileConfiguration data = plugin.getDataManager().getData();
        // The list is edited as a new ArrayList and then written back with set.
        java.util.List<String> trusted = new java.util.ArrayList<>(
                data.getStringList("Clans." + clanName + ".trusted"));
        // An existing UUID is not added twice, and in that case nothing is written or saved.
        if (!trusted.contains(uuid)) {
            trusted.add(uuid);
            data.set("Clans." + clanName + ".trusted", trusted);
            touch(clanName);
            plugin.getDataManager().save();
        }
    }

    /**
     * Removes the first matching entry. It always writes, touches and saves, even when the UUID
     * was not in the list.
     */
    public void removeTrusted(String clanName, String uuid) {
        org.bukkit.configuration.file.FileConfiguration data = plugin.getDataManager().getData();
        java.util.List<String> trusted = new java.util.ArrayList<>(
                data.getStringList("Clans." + clanName + ".trusted"));
        trusted.remove(uuid);
        data.set("Clans." + clanName + ".trusted", trusted);
        touch(clanName);
        plugin.getDataManager().save();
    }

    /**
     * Stores epoch milliseconds but does not save. Every caller saves afterwards.
     */
    private void touch(String clanName) {
        plugin.getDataManager().getData().set(
                "Clans." + clanName + ".modifiedAt", System.currentTimeMillis());
    }


    /**
     * Validates a region for claiming.
     * Returns null if valid, or an error message prefix string.
     */
    public String validateClaim(Location pos1, Location pos2, String clanName) {
        // Checks run in order: claim count, width, depth, area, overlap, spawn. The first failure
        // returns "KEY:details". For example, x = 0 to x = 120 gives dx = 121 and "WIDTH:121>100".
        // With the defaults, the largest allowed area is 100 * 100 = 10,000, which is below the
        // 200,000 area limit.
        org.bukkit.configuration.file.FileConfiguration config = plugin.getConfig();

        int maxWidth   = config.getInt("ClanSystem.MaxClaimWidth", 100);
        int maxDepth   = config.getInt("ClanSystem.MaxClaimDepth", 100);
        long maxArea   = config.getLong("ClanSystem.MaxClaimVolume", 200_000L);
        int maxClaims  = config.getInt("ClanSystem.MaxClaims", 3);

        int currentCount = getClaimCount(clanName);
        // The count includes the legacy claim.
        if (currentCount >= maxClaims) return "LIMIT:" + currentCount + ">" + maxClaims;

        // The +1 counts both end blocks: x = 5 to x = 5 is a width of 1.
        int dx = Math.abs(pos1.getBlockX() - pos2.getBlockX()) + 1;
        int dz = Math.abs(pos1.getBlockZ() - pos2.getBlockZ()) + 1;
        long area = (long) dx * dz;

        if (dx   > maxWidth) return "WIDTH:"  + dx + ">" + maxWidth;
        if (dz   > maxDepth) return "DEPTH:"  + dz + ">" + maxDepth;
        if (area > maxArea)  return "VOLUME:" + area + ">" + maxArea;

        // Ueberlappungs-Check: neuer Claim darf keinen bestehenden eines anderen Klans schneiden
        World world = pos1.getWorld();
        int minX = Math.min(pos1.getBlockX(), pos2.getBlockX());
        int maxX = Math.max(pos1.getBlockX(), pos2.getBlockX());
        int minZ = Math.min(pos1.getBlockZ(), pos2.getBlockZ());
        int maxZ = Math.max(pos1.getBlockZ(), pos2.getBlockZ());

        // The requesting clan is excluded, so its new claim may overlap its own existing claims.
        String overlapping = findOverlappingClan(world.getName(), minX, minZ, maxX, maxZ, clanName);
        if (overlapping != null) return "OVERLAP:" + overlapping;

        // Spawn-Schutzzone: kein Claim direkt am Server-Spawn
        org.bukkit.configuration.file.FileConfiguration data = plugin.getDataManager().getData();
        // Clamping the spawn point to the rectangle gives the rectangle's nearest point. If that
        // point is within the radius, the claim is rejected. For example, with spawn at (0,0) and
        // a rectangle covering x 50..80, z -10..10, the nearest point is (50,0), the distance
        // squared is 2500, and 2500 <= 10000 gives "SPAWN:100".
        if (data.isSet("Spawn.world")) {
            String spawnWorld = data.getString("Spawn.world");
            if (spawnWorld != null && spawnWorld.equals(pos1.getWorld().getName())) {
                double sx = data.getDouble("Spawn.x");
                double sz = data.getDouble("Spawn.z");
                int radius = config.getInt("Spawn.ClaimProtectRadius", 100);
                // Squaring as a long keeps a large configured radius from overflowing int.
                long r2 = (long) radius * radius;
                double cx = Math.max(minX, Math.min(sx, maxX));
                double cz = Math.max(minZ, Math.min(sz, maxZ));
                double ddx = cx - sx;
                double ddz = cz - sz;
                if (ddx * ddx + ddz * ddz <= r2) return "SPAWN:" + radius;
            }
        }

        return null;
    }

    /** Returns the clan name of any clan whose claim overlaps the given rect in the given world, or null. */
    private String findOverlappingClan(String world, int minX, int minZ, int maxX, int maxZ, String excludeClan) {
        org.bukkit.configuration.file.FileConfiguration data = plugin.getDataManager().getData();
        org.bukkit.configuration.ConfigurationSection clans
                = data.getConfigurationSection("Clans");
        if (clans == null) return null;
        for (String clanName : clans.getKeys(false)) {
            if (clanName.equals(excludeClan)) continue;
            org.bukkit.configuration.ConfigurationSection claims
                    = data.getConfigurationSection("Clans." + clanName + ".claims");
            // The single legacy claim is examined too when the clan also has numbered claims.
            // Legacy: Einzelner Claim unter "claim"
            if (data.isSet("Clans." + clanName + ".claim")
                    && rectanglesOverlap(data, "Clans." + clanName + ".claim",
                    world, minX, minZ, maxX, maxZ))
                return clanName;
            if (claims == null) continue;
            for (String id : claims.getKeys(false)) {
                if (rectanglesOverlap(data, "Clans." + clanName + ".claims." + id,
                        world, minX, minZ, maxX, maxZ))
                    return clanName;
            }
        }
        return null;
    }

    /**
     * Intervals are inclusive, so shared edges count as overlap: an existing maxX of 10 and a new
     * minX of 10 overlap.
     */
    private boolean rectanglesOverlap(org.bukkit.configuration.file.FileConfiguration data,
                                      String base, String world, int minX, int minZ, int maxX, int maxZ) {
        if (!world.equals(data.getString(base + ".world"))) return false;
        int x1 = data.getInt(base + ".x1");
        int z1 = data.getInt(base + ".z1");
        int x2 = data.getInt(base + ".x2");
        int z2 = data.getInt(base + ".z2");
        int aMinX = Math.min(x1, x2), aMaxX = Math.max(x1, x2);
        int aMinZ = Math.min(z1, z2), aMaxZ = Math.max(z1, z2);
        return aMinX <= maxX && aMaxX >= minX
                && aMinZ <= maxZ && aMaxZ >= minZ;
    }

    /**
     * Returns [width, height, depth, width * depth] with inclusive spans. The area is an int
     * product.
     */
    public int[] getClaimSize(Location pos1, Location pos2) {
        int dx = Math.abs(pos1.getBlockX() - pos2.getBlockX()) + 1;
        int dy = Math.abs(pos1.getBlockY() - pos2.getBlockY()) + 1;
        int dz = Math.abs(pos1.getBlockZ() - pos2.getBlockZ()) + 1;
        return new int[]{dx, dy, dz, dx * dz};
    }

    /** Fuegt einen neuen Claim hinzu und gibt dessen ID zurueck. */
    public String saveClaim(String clanName, Location pos1, Location pos2) {
        // Migrating first gives the legacy claim a numbered id before the new id is picked.
        org.bukkit.configuration.file.FileConfiguration data = plugin.getDataManager().getData();
        migrateLegacyClaim(clanName);

        // The new id is one above the highest numeric key, so gaps are not reused: keys 1 and 3
        // give 4. Non-numeric keys are ignored.
        int nextId = 1;
        org.bukkit.configuration.ConfigurationSection existing
                = data.getConfigurationSection("Clans." + clanName + ".claims");
        if (existing != null) {
            for (String key : existing.getKeys(false)) {
                try {
                    int n = Integer.parseInt(key);
                    if (n >= nextId) nextId = n + 1;
                } catch (NumberFormatException ignored) {}
            }
        }
        String id = String.valueOf(nextId);
        String base = "Clans." + clanName + ".claims." + id;

        World world = pos1.getWorld();
        data.set(base + ".world", world.getName());
        data.set(base + ".x1", pos1.getBlockX());
        // Y always spans the full world height. X and Z are stored in the order given, not
        // normalized, and readers apply min and max.
        data.set(base + ".y1", world.getMinHeight());
        data.set(base + ".z1", pos1.getBlockZ());
        data.set(base + ".x2", pos2.getBlockX());
        data.set(base + ".y2", world.getMaxHeight() - 1);
        data.set(base + ".z2", pos2.getBlockZ());
        touch(clanName);
        plugin.getDataManager().save();

        placeClaimBarrel(clanName, pos1, pos2);
        return id;
    }

    private void placeClaimBarrel(String clanName, Location pos1, Location pos2) {
        // Integer division truncates toward zero. For example, -5 and 0 give a center of -2.
        int cx = (pos1.getBlockX() + pos2.getBlockX()) / 2;
        int cz = (pos1.getBlockZ() + pos2.getBlockZ()) / 2;
        World world = pos1.getWorld();
        if (world == null) return;
        // The height is read on the calling thread. The block change is scheduled on the server
        // thread for a later tick.
        int cy = world.getHighestBlockYAt(cx, cz) + 1;

        Bukkit.getScheduler().runTask(plugin, () -> {
            org.bukkit.block.Block block = world.getBlockAt(cx, cy, cz);
            block.setType(org.bukkit.Material.BARREL);
            // The type of the block state is checked before it is used as a barrel. update()
            // writes the custom name back to the block.
            if (block.getState() instanceof org.bukkit.block.Barrel barrel) {
                String name = plugin.getMessages().get("TeamBlock.Name")
                        .replace("%CLAN%", clanName);
                barrel.setCustomName(name);
                barrel.update();
            }
        });
    }

    /** Entfernt einen einzelnen Claim. claimId = "legacy" fuer Claims im alten Einzel-Format. */
    public void removeClaim(String clanName, String claimId) {
        org.bukkit.configuration.file.FileConfiguration data = plugin.getDataManager().getData();
        // The id "legacy" maps to the old single-claim path. Any other id is treated as a key
        // under "claims".
        String base = "legacy".equals(claimId)
                ? "Clans." + clanName + ".claim"
                : "Clans." + clanName + ".claims." + claimId;
        // Nur das Entfernen selbst laeuft unter dem Lock des DataManagers;
        // touch() danach haelt keinen Lock.
        synchronized (plugin.getDataManager().lock()) {
            data.set(base, null);
        }
        touch(clanName);
        plugin.getDataManager().save();
    }

    /** Entfernt alle Claims eines Klans. */
    public void removeAllClaims(String clanName) {
        // Clears both the numbered section and the legacy entry.
        org.bukkit.configuration.file.FileConfiguration data = plugin.getDataManager().getData();
        data.set("Clans." + clanName + ".claims", null);
        data.set("Clans." + clanName + ".claim", null);
        touch(clanName);
        plugin.getDataManager().save();
    }

    /**
     * Counts the numbered keys plus one if a legacy claim is set.
     */
    public int getClaimCount(String clanName) {
        org.bukkit.configuration.file.FileConfiguration data = plugin.getDataManager().getData();
        org.bukkit.configuration.ConfigurationSection claims
                = data.getConfigurationSection("Clans." + clanName + ".claims");
        int count = (claims != null) ? claims.getKeys(false).size() : 0;
        if (data.isSet("Clans." + clanName + ".claim")) count++;
        return count;
    }

    /** IDs aller Claims; Claims im alten Einzel-Format erscheinen als "legacy". */
    public java.util.List<String> getClaimIds(String clanName) {
        // "legacy" is listed first, so the single-argument getClaimBounds returns the legacy claim
        // when one exists.
        org.bukkit.configuration.file.FileConfiguration data = plugin.getDataManager().getData();
        java.util.List<String> ids = new java.util.ArrayList<>();
        if (data.isSet("Clans." + clanName + ".claim")) ids.add("legacy");
        org.bukkit.configuration.ConfigurationSection claims
                = data.getConfigurationSection("Clans." + clanName + ".claims");
        if (claims != null) ids.addAll(claims.getKeys(false));
        return ids;
    }

    /** [x1, y1, z1, x2, y2, z2] eines Claims oder null. */
    public int[] getClaimBounds(String clanName, String claimId) {
        org.bukkit.configuration.file.FileConfiguration data = plugin.getDataManager().getData();
        String base = "legacy".equals(claimId)
                ? "Clans." + clanName + ".claim"
                : "Clans." + clanName + ".claims." + claimId;
        // A missing entry returns null. Coordinates missing from an existing entry read as 0.
        if (!data.isSet(base)) return null;
        return new int[]{data.getInt(base + ".x1"), data.getInt(base + ".y1"), data.getInt(base + ".z1"),
                data.getInt(base + ".x2"), data.getInt(base + ".y2"), data.getInt(base + ".z2")};
    }

    public boolean hasClaim(String clanName) {
        return getClaimCount(clanName) > 0;
    }

    /** Returns the bounds of the first claim as [x1, y1, z1, x2, y2, z2], or null. */
    public int[] getClaimBounds(String clanName) {
        // Uses the first id from getClaimIds, so a legacy claim takes precedence.
        java.util.List<String> ids = getClaimIds(clanName);
        return ids.isEmpty() ? null : getClaimBounds(clanName, ids.get(0));
    }

    /** Naechste freie Claim-ID (numerisch). */
    private String nextFreeClaimId(org.bukkit.configuration.file.FileConfiguration data, String clanName) {
        // Returns the first gap counting up from 1. For example, keys 1, 2 and 4 give 3, unlike
        // saveClaim's highest-plus-one rule.
        int id = 1;
        while (data.isSet("Clans." + clanName + ".claims." + id)) id++;
        return String.valueOf(id);
    }

    /** Migriert einen Claim im alten Format (Clans.<x>.claim) unter die naechste freie ID in Clans.<x>.claims. */
    private void migrateLegacyClaim(String clanName) {
        org.bukkit.configuration.file.FileConfiguration data = plugin.getDataManager().getData();
        String legacyBase = "Clans." + clanName + ".claim";
        // Only an entry with x1 is migrated. A legacy entry without x1 stays in place and is still
        // counted by getClaimCount.
        if (!data.isSet(legacyBase + ".x1")) return;
        String newBase = "Clans." + clanName + ".claims." + nextFreeClaimId(data, clanName);
        // Only these seven keys are copied. The line that follows removes the whole legacy
        // section, so any other keys under it are lost.
        for (String key : new String[]{"world", "x1", "y1", "z1", "x2", "y2", "z2"}) {
            data.set(newBase + "." + key, data.get(legacyBase + "." + key));
        }
        data.set(legacyBase, null);
        // Saves immediately without touch. saveClaim touches and saves again after writing the new
        // claim.
        plugin.getDataManager().save();
    }
}
