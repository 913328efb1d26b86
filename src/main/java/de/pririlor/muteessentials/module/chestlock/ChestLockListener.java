package de.pririlor.muteessentials.module.chestlock;

import de.pririlor.muteessentials.MuteEssentials;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Chest;
import org.bukkit.block.DoubleChest;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Enforces chest locks on placement, breaking, right-clicks, hopper moves and explosions. Every
 * handler turns a LookupFailedException into a cancelled event, so a failed database read never
 * lets an action through.
 */
public class ChestLockListener implements Listener {

    private final MuteEssentials plugin;
    private final ChestLockDatabase database;
    private final ChestLockAccess access;

    public enum PendingAction { TRUST, UNTRUST }

    /**
     * expiresAt is compared against System.currentTimeMillis(), so it is an epoch time in
     * milliseconds. Once that time has passed, the request is dropped unused.
     */
    public record Pending(PendingAction action, UUID targetUuid, String targetName, long expiresAt) {}

    /**
     * Holds at most one request per player UUID. setPending replaces any earlier request instead
     * of queueing it.
     */
    private final Map<UUID, Pending> pending = new ConcurrentHashMap<>();

    public ChestLockListener(MuteEssentials plugin, ChestLockDatabase database) {
        this.plugin = plugin;
        this.database = database;
        this.access = new ChestLockAccess(plugin, database);
    }

    public ChestLockAccess getAccess() {
        return access;
    }

    public void setPending(UUID user, Pending p) {
        pending.put(user, p);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // A player who reconnects starts with no armed trust or untrust request.
        pending.remove(event.getPlayer().getUniqueId());
    }

    // ───────────────── Block place / break ─────────────────

    @EventHandler(ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        Block block = event.getBlock();
        if (!isProtectable(block)) return;
        Player player = event.getPlayer();
        try {
            handlePlace(event, block, player);
        } catch (ChestLockDatabase.LookupFailedException e) {
            // a lock query failed mid-check → fail closed: a lock (or partner lock)
            // may exist that we couldn't see, so the placement is refused.
            event.setCancelled(true);
            player.sendMessage(plugin.getMessages().getWithPrefix("ChestLock.Unavailable", player));
        }
    }

    private void handlePlace(BlockPlaceEvent event, Block block, Player player) {
        // Returns a block only if the placed chest's data already marks it as LEFT or RIGHT and
        // the adjacent block is the same material.
        Block neighbor = findDoubleChestNeighbor(block);
        if (neighbor != null) {
            ChestLockDatabase.ChestLock nl = database.getLock(
                    neighbor.getWorld().getName(), neighbor.getX(), neighbor.getY(), neighbor.getZ());
            if (nl != null) {
                if (!access.canAccess(player, nl)) {
                    // a locked neighbor the player can't access can't be extended into a double chest
                    event.setCancelled(true);
                    player.sendMessage(plugin.getMessages().getWithPrefix("ChestLock.NeighborLocked", player)
                            .replace("%OWNER%", nl.ownerName()));
                    return;
                }
                // placing next to a chest the player may access: the new half is locked
                // under the neighbor's owner. If the lock can't be recorded, report it
                // and skip copying trust.
                clearStaleLock(block);
                if (!database.createLock(block.getWorld().getName(), block.getX(), block.getY(), block.getZ(),
                        nl.ownerUuid(), nl.ownerName())) {
                    player.sendMessage(plugin.getMessages().getWithPrefix("ChestLock.LockFailed", player));
                    return;
                }
                // copy the partner's trusted set onto the newly-joined half so the whole
                // pair shares trust — otherwise a trusted friend could use one half but not
                // the other.
                var fresh = database.getLock(block.getWorld().getName(), block.getX(), block.getY(), block.getZ());
                if (fresh != null) {
                    database.copyTrusted(nl.id(), fresh.id());
                    // carry a public state from the neighbor half so the new half
                    // doesn't turn private.
                    if (nl.isPublic()) {
                        database.setPublic(fresh.id(), true);
                    }
                }
                return;
            }
        }
        // This runs even when auto-lock is off, so a new block never inherits a record left at its
        // position.
        clearStaleLock(block);
        // an adjacent but unlocked partner half is locked together with the new half below.
        if (plugin.getConfig().getBoolean("ChestLock.AutoLockOnPlace", true)) {
            // enforce the per-player lock cap before writing (0 = unlimited).
            int max = plugin.getConfig().getInt("ChestLock.MaxLocksPerPlayer", 0);
            // With a cap of 5, a player who already holds 5 locks is refused. Players with the
            // unlimited permission skip the count query entirely.
            if (max > 0 && !player.hasPermission("muteessentials.chestlock.unlimited")
                    && database.countLocks(player.getUniqueId()) >= max) {
                player.sendMessage(plugin.getMessages().getWithPrefix("ChestLock.LimitReached", player)
                        .replace("%MAX%", String.valueOf(max)));
                return;
            }
            boolean stored = database.createLock(block.getWorld().getName(), block.getX(), block.getY(),
                    block.getZ(), player.getUniqueId(), player.getName());
            // The neighbor can only be unlocked here, because a locked neighbor returns earlier.
            // "&=" always runs the second write, and the failure message is sent if either write
            // fails.
            if (neighbor != null) {
                clearStaleLock(neighbor);
                stored &= database.createLock(neighbor.getWorld().getName(), neighbor.getX(), neighbor.getY(),
                        neighbor.getZ(), player.getUniqueId(), player.getName());
            }
            player.sendMessage(plugin.getMessages()
                    .getWithPrefix(stored ? "ChestLock.AutoLocked" : "ChestLock.LockFailed", player));
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        Block block = event.getBlock();
        if (!isProtectable(block)) return;
        try {
            handleBreak(event, block);
        } catch (ChestLockDatabase.LookupFailedException e) {
            // can't confirm the lock/access state → cancel rather than risk
            // breaking someone else's chest while the DB is unreachable.
            event.setCancelled(true);
            event.getPlayer().sendMessage(plugin.getMessages()
                    .getWithPrefix("ChestLock.Unavailable", event.getPlayer()));
        }
    }

    private void handleBreak(BlockBreakEvent event, Block block) {
        // resolves the lock of this half or, failing that, its partner half — so a
        // protected chest can't be dismantled from either side.
        ChestLockDatabase.ChestLock lock = getLockForBlock(block);
        if (lock == null) return;
        Player player = event.getPlayer();
        // Breaking needs modify rights; plain access, as a trusted player has it, is not enough.
        if (access.canModify(player, lock)) {
            // drop only the lock record of the broken half; the partner keeps its own.
            ChestLockDatabase.ChestLock own = database.getLock(block.getWorld().getName(),
                    block.getX(), block.getY(), block.getZ());
            // This is null when the lock belongs to the partner half. Nothing is removed then, and
            // the standing half stays locked.
            if (own != null) {
                database.removeLock(own.id());
            }
            return;
        }
        event.setCancelled(true);
        player.sendMessage(plugin.getMessages()
                .getWithPrefix("ChestLock.CannotBreak", player)
                .replace("%OWNER%", lock.ownerName()));
    }

    // ───────────────── Interactions ─────────────────

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
    public void onInteract(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        Block block = event.getClickedBlock();
        if (block == null || !isProtectable(block)) return;
        try {
            handleInteract(event, block);
        } catch (ChestLockDatabase.LookupFailedException e) {
            // a pending trust/untrust can't be resolved if the lock lookup is
            // unreliable, and access can't be confirmed → cancel the interaction
            // rather than risk opening someone else's chest.
            event.setCancelled(true);
            event.getPlayer().sendMessage(plugin.getMessages()
                    .getWithPrefix("ChestLock.Unavailable", event.getPlayer()));
        }
    }

    private void handleInteract(PlayerInteractEvent event, Block block) {
        Player player = event.getPlayer();
        ChestLockDatabase.ChestLock lock = getLockForBlock(block);

        Pending p = pending.get(player.getUniqueId());
        // An unexpired request is used up by the next right-click on any protectable block, even
        // an unlocked one. That click does not open the container.
        if (p != null && p.expiresAt() > System.currentTimeMillis()) {
            pending.remove(player.getUniqueId());
            event.setCancelled(true);
            if (lock == null) {
                player.sendMessage(plugin.getMessages().getWithPrefix("ChestLock.NotLocked", player));
                return;
            }
            if (!access.canModify(player, lock)) {
                player.sendMessage(plugin.getMessages().getWithPrefix("ChestLock.NotOwner", player)
                        .replace("%OWNER%", lock.ownerName()));
                return;
            }
            // mirror a trust change onto the partner half so the whole pair shares trust
            // (untrust must strip the same players, else a removed user keeps access to
            // the other half).
            Block neighbor = findDoubleChestNeighbor(block);
            // The reply reflects only the clicked half's result. The partner update's result is
            // ignored, so a pair with mismatched trust still reports the clicked half.
            if (p.action() == PendingAction.TRUST) {
                // trusting the owner would be redundant — owner has implicit access.
                if (p.targetUuid().equals(lock.ownerUuid())) {
                    player.sendMessage(plugin.getMessages()
                            .getWithPrefix("ChestLock.CannotTrustOwner", player));
                    return;
                }
                // false means the target was already trusted on this half.
                boolean added = database.addTrusted(lock.id(), p.targetUuid(), p.targetName());
                if (neighbor != null) {
                    ChestLockDatabase.ChestLock nl = database.getLock(
                            neighbor.getWorld().getName(), neighbor.getX(),
                            neighbor.getY(), neighbor.getZ());
                    if (nl != null) database.addTrusted(nl.id(), p.targetUuid(), p.targetName());
                }
                player.sendMessage(plugin.getMessages()
                        .getWithPrefix(added ? "ChestLock.Trusted" : "ChestLock.AlreadyTrusted", player)
                        .replace("%PLAYER%", p.targetName()));
            } else {
                boolean removed = database.removeTrusted(lock.id(), p.targetUuid());
                if (neighbor != null) {
                    ChestLockDatabase.ChestLock nl = database.getLock(
                            neighbor.getWorld().getName(), neighbor.getX(),
                            neighbor.getY(), neighbor.getZ());
                    if (nl != null) database.removeTrusted(nl.id(), p.targetUuid());
                }
                player.sendMessage(plugin.getMessages()
                        .getWithPrefix(removed ? "ChestLock.Untrusted" : "ChestLock.NotTrusted", player)
                        .replace("%PLAYER%", p.targetName()));
            }
            return;
        }

        // expired pending → drop it
        if (p != null) pending.remove(player.getUniqueId());

        // Unlocked containers are left to normal handling with no hint.
        if (lock == null) return;
        if (access.canAccess(player, lock)) {
            // success path: just an action-bar owner hint (no chat spam).
            if (plugin.getConfig().getBoolean("ChestLock.ShowOwnerActionBar", true)) {
                String key = lock.isPublic() ? "ChestLock.ActionBarPublic" : "ChestLock.ActionBarOwner";
                // get() rather than getWithPrefix(): action-bar text is sent without the chat
                // prefix.
                String msg = plugin.getMessages().get(key, player)
                        .replace("%OWNER%", lock.ownerName());
                player.sendActionBar(msg);
            }
            return;
        }
        event.setCancelled(true);
        player.sendMessage(plugin.getMessages()
                .getWithPrefix("ChestLock.CannotAccess", player)
                .replace("%OWNER%", lock.ownerName()));
    }

    // ───────────────── Hopper / explosion guards ─────────────────

    @EventHandler(ignoreCancelled = true)
    public void onHopperMove(InventoryMoveItemEvent event) {
        if (!plugin.getConfig().getBoolean("ChestLock.BlockHopperSteal", true)) return;
        Inventory source = event.getSource();
        Inventory dest = event.getDestination();
        // Inventories without a block location are never checked.
        if (source.getLocation() == null || dest.getLocation() == null) return;
        try {
            // only inspect when the SOURCE is a locked container
            ChestLockDatabase.ChestLock sourceLock = lockAt(source.getLocation());
            if (sourceLock == null) return;
            // A double-chest source resolves to the lock of either half, so a hopper under the
            // unlocked half still counts as draining a locked chest.
            ChestLockDatabase.ChestLock destLock = lockAt(dest.getLocation());
            if (destLock == null) {
                // protected source + open dest → block
                event.setCancelled(true);
                return;
            }
            // Moves are allowed only between containers of the same owner or of owners who share a
            // team. A locked destination of another owner is blocked like an open one.
            if (!sourceLock.ownerUuid().equals(destLock.ownerUuid())
                    && !access.sameTeam(sourceLock.ownerUuid(), destLock.ownerUuid())) {
                event.setCancelled(true);
            }
        } catch (ChestLockDatabase.LookupFailedException e) {
            // can't verify the source/destination locks → cancel rather than
            // risk letting the hopper drain a protected chest.
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        if (!plugin.getConfig().getBoolean("ChestLock.ProtectFromExplosions", true)) return;
        removeProtectedBlocks(event.blockList());
    }

    @EventHandler(ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        if (!plugin.getConfig().getBoolean("ChestLock.ProtectFromExplosions", true)) return;
        removeProtectedBlocks(event.blockList());
    }

    /**
     * Edits the event's own block list. A block removed from it is left standing by the explosion.
     */
    private void removeProtectedBlocks(List<Block> blocks) {
        // fail-safe: a block whose lock state can't be looked up is spared as well —
        // losing protection on a failed lookup would be far worse than leaving
        // one block un-destroyed.
        Iterator<Block> it = blocks.iterator();
        while (it.hasNext()) {
            Block b = it.next();
            if (!isProtectable(b)) continue;
            try {
                // Removal goes through the iterator, since removing from the list while iterating
                // would throw ConcurrentModificationException.
                if (getLockForBlock(b) != null) it.remove();
            } catch (ChestLockDatabase.LookupFailedException ignored) {
                it.remove();
            }
        }
    }

    // ───────────────── Helpers ─────────────────

    private void clearStaleLock(Block block) {
        var stale = database.getLock(block.getWorld().getName(), block.getX(), block.getY(), block.getZ());
        if (stale != null) database.removeLock(stale.id());
    }

    /**
     * Checks the block's own coordinates first and only then the partner half, so each half's own
     * record takes precedence.
     */
    public ChestLockDatabase.ChestLock getLockForBlock(Block block) {
        ChestLockDatabase.ChestLock lock = database.getLock(block.getWorld().getName(),
                block.getX(), block.getY(), block.getZ());
        if (lock != null) return lock;
        Block neighbor = findDoubleChestNeighbor(block);
        if (neighbor != null) {
            return database.getLock(neighbor.getWorld().getName(),
                    neighbor.getX(), neighbor.getY(), neighbor.getZ());
        }
        return null;
    }

    private ChestLockDatabase.ChestLock lockAt(Location loc) {
        // Non-container states give a null holder and fall through to a plain lookup at the
        // location. A chest's inventory is held by a DoubleChest when it has a partner half.
        InventoryHolder holder = loc.getBlock().getState() instanceof InventoryHolder ih ? ih.getInventory().getHolder() : null;
        // A double-chest inventory reports one location, so both sides are queried, left before
        // right.
        if (holder instanceof DoubleChest dc) {
            Chest left = (Chest) dc.getLeftSide();
            Chest right = (Chest) dc.getRightSide();
            ChestLockDatabase.ChestLock l = database.getLock(left.getWorld().getName(),
                    left.getX(), left.getY(), left.getZ());
            if (l != null) return l;
            if (right != null) {
                return database.getLock(right.getWorld().getName(),
                        right.getX(), right.getY(), right.getZ());
            }
            return null;
        }
        Block b = loc.getBlock();
        return database.getLock(b.getWorld().getName(), b.getX(), b.getY(), b.getZ());
    }

    /**
     * Any block whose state holds an inventory counts, except ender chests and lecterns.
     */
    public boolean isProtectable(Block block) {
        Material type = block.getType();
        if (type == Material.ENDER_CHEST) return false;
        if (type == Material.LECTERN) return false;
        return block.getState() instanceof InventoryHolder;
    }

    /**
     * Returns the other half of a double chest, or null if the block is not half of one.
     * Works from block data alone. Facing NORTH with type LEFT puts the partner to the EAST,
     * facing SOUTH with LEFT puts it to the WEST, and the other directions follow the same
     * pattern.
     */
    public Block findDoubleChestNeighbor(Block block) {
        Material type = block.getType();
        if (type != Material.CHEST && type != Material.TRAPPED_CHEST) return null;
        if (!(block.getBlockData() instanceof org.bukkit.block.data.type.Chest chest)) return null;
        org.bukkit.block.data.type.Chest.Type chestType = chest.getType();
        if (chestType == org.bukkit.block.data.type.Chest.Type.SINGLE) return null;
        BlockFace facing = chest.getFacing();
        BlockFace toPartner = switch (facing) {
            case NORTH -> chestType == org.bukkit.block.data.type.Chest.Type.LEFT
                    ? BlockFace.EAST : BlockFace.WEST;
            case SOUTH -> chestType == org.bukkit.block.data.type.Chest.Type.LEFT
                    ? BlockFace.WEST : BlockFace.EAST;
            case EAST -> chestType == org.bukkit.block.data.type.Chest.Type.LEFT
                    ? BlockFace.SOUTH : BlockFace.NORTH;
            case WEST -> chestType == org.bukkit.block.data.type.Chest.Type.LEFT
                    ? BlockFace.NORTH : BlockFace.SOUTH;
            // Chest block data only faces the four horizontal directions, so this branch yields no
            // partner.
            default -> null;
        };
        if (toPartner == null) return null;
        Block partner = block.getRelative(toPartner);
        // A chest next to a trapped chest is never treated as its partner, because the material
        // must match.
        return partner.getType() == type ? partner : null;
    }
}
