/*
 * Records world changes as LogEntry rows in BlockLogDatabase. These cover block breaks and places,
 * fluid and fire spread, explosions, piston moves, growth, sponge absorption, sign edits, hanging
 * entities, container contents, container clicks, optional hopper transfers and death drops. Most
 * handlers run at MONITOR priority with ignoreCancelled, so they see only changes that went ahead,
 * and many end in logBreak or logPlace. Breaks are widened by collectCascade and dependsOn, so
 * blocks judged to rest on the broken one are logged with it. Ownership of water, lava and fire is
 * kept per position and handed on as it flows or spreads, and primed TNT carries its igniter, so
 * later damage can be credited to a player.
 */
package de.pririlor.muteessentials.module.blocklog;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Keyed;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.FaceAttachable;
import org.bukkit.block.data.type.Bed;
import org.bukkit.block.data.type.Lantern;
import org.bukkit.block.data.type.PointedDripstone;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Hanging;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFadeEvent;
import org.bukkit.event.block.BlockFertilizeEvent;
import org.bukkit.event.block.BlockFormEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockSpreadEvent;
import org.bukkit.event.block.LeavesDecayEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.block.SpongeAbsorbEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.hanging.HangingBreakByEntityEvent;
import org.bukkit.event.hanging.HangingBreakEvent;
import org.bukkit.event.hanging.HangingPlaceEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.StructureGrowEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * All tracking state lives in the instance maps below and only reaches storage through
 * database.logAction, so ownership and open-container snapshots exist only in memory.
 */
public class BlockLogListener implements Listener {

    /**
     * Actor id written for every non-player cause; such rows are told apart by their '#'-prefixed
     * names, such as '#piston' or '#flow'.
     */
    private static final String SYSTEM_UUID = "00000000-0000-0000-0000-000000000000";
    /**
     * The six axis-aligned neighbours walked by the cascade search, so diagonal blocks are never
     * visited.
     */
    private static final BlockFace[] FACES_6 = {BlockFace.UP, BlockFace.DOWN,
            BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST};

    private final Plugin plugin;
    /**
     * Key under which onTntPrime stores the igniting player's UUID string on a primed TNT entity;
     * explosionOwner reads it back when that TNT explodes.
     */
    private final NamespacedKey igniterKey;

    private final BlockLogDatabase database;
    /**
     * Cap on remembered owner positions. Once it is reached, rememberFlowOwner wipes both maps
     * instead of evicting single entries. Example: with 20,000 entries, the next new key clears
     * everything and the map then holds only that key.
     */
    private static final int MAX_FLOW_OWNERS = 20_000;
    /**
     * Owner UUID per block position, keyed by key(). It is filled when a player places or empties
     * water or lava, places or ignites fire, and it is copied to each block that owned fluid flows
     * into or owned fire spreads to. flowOwnerNames holds the matching name under the same key,
     * and both are written and removed together.
     */
    private final Map<String, UUID> flowOwners = new ConcurrentHashMap<>();
    private final Map<String, String> flowOwnerNames = new ConcurrentHashMap<>();
    /**
     * Contents captured when a player opens a tracked container, one snapshot per player, so a
     * second open before a close replaces the first.
     */
    private final Map<UUID, ItemStack[]> containerSnapshots = new ConcurrentHashMap<>();
    /**
     * Block location of the snapshotted container, used on close to check that the same container
     * was closed.
     */
    private final Map<UUID, Location> containerLocations = new ConcurrentHashMap<>();

    /**
     * Block types whose openings are snapshotted and whose right-clicks are logged;
     * onInventoryOpen and onPlayerInteract ignore every other block.
     */
    private static final Set<Material> CONTAINERS = Set.of(
            Material.CHEST, Material.TRAPPED_CHEST, Material.BARREL,
            Material.SHULKER_BOX, Material.WHITE_SHULKER_BOX, Material.ORANGE_SHULKER_BOX,
            Material.MAGENTA_SHULKER_BOX, Material.LIGHT_BLUE_SHULKER_BOX,
            Material.YELLOW_SHULKER_BOX, Material.LIME_SHULKER_BOX, Material.PINK_SHULKER_BOX,
            Material.GRAY_SHULKER_BOX, Material.LIGHT_GRAY_SHULKER_BOX, Material.CYAN_SHULKER_BOX,
            Material.PURPLE_SHULKER_BOX, Material.BLUE_SHULKER_BOX, Material.BROWN_SHULKER_BOX,
            Material.GREEN_SHULKER_BOX, Material.RED_SHULKER_BOX, Material.BLACK_SHULKER_BOX,
            Material.HOPPER, Material.DROPPER, Material.DISPENSER,
            Material.FURNACE, Material.BLAST_FURNACE, Material.SMOKER,
            Material.BREWING_STAND
    );

    public BlockLogListener(Plugin plugin, BlockLogDatabase database) {
        this.plugin = plugin;
        this.igniterKey = new NamespacedKey(plugin, "blocklog_igniter");
        this.database = database;
    }

    /**
     * Logs the broken block plus everything cascadeBreak finds resting on it, all credited to the
     * breaking player.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        cascadeBreak(event.getBlock(), player.getUniqueId().toString(), player.getName());
    }

    /**
     * Writes one row with action code 0. The block's type goes in the type field, its data string
     * in the field logPlace uses for old data, and StateSerializer's capture of its state in the
     * state field. The new-data fields stay empty. Callers must run it while the block still
     * exists, so that its data and state can still be read.
     */
    private void logBreak(Block block, String uuid, String name) {
        String blockData = block.getBlockData().getAsString();
        String stateData = StateSerializer.captureState(block);
        database.logAction(new LogEntry(
                System.currentTimeMillis(), uuid, name, 0,
                block.getWorld().getName(), block.getX(), block.getY(), block.getZ(),
                block.getType().name(), "", "", blockData, stateData
        ));
    }

    /**
     * Writes one row with action code 1, turning null old or new values into empty strings and
     * leaving the state field empty. Type and data are whatever the caller passes, so a state that
     * is not yet in the world can be logged, such as a bucket's fluid or a piston's moved block.
     */
    private void logPlace(Block block, String uuid, String name,
                          String newType, String newData, String oldType, String oldData) {
        database.logAction(new LogEntry(
                System.currentTimeMillis(), uuid, name, 1,
                block.getWorld().getName(), block.getX(), block.getY(), block.getZ(),
                newType, oldType == null ? "" : oldType,
                newData == null ? "" : newData, oldData == null ? "" : oldData, ""
        ));
    }

    /**
     * Collects the block and its dependents first, then logs them in discovery order. The
     * LinkedHashSet keeps that order and stops a block reached twice from being logged twice.
     */
    private void cascadeBreak(Block block, String uuid, String name) {
        Set<Block> visited = new LinkedHashSet<>();
        collectCascade(block, visited);
        for (Block b : visited) logBreak(b, uuid, name);
    }

    /**
     * Works like cascadeBreak for many blocks with one shared visited set, so a dependent
     * reachable from two exploded blocks is logged once.
     */
    private void cascadeBreakAll(Iterable<Block> blocks, String uuid, String name) {
        Set<Block> visited = new LinkedHashSet<>();
        for (Block b : blocks) collectCascade(b, visited);
        for (Block b : visited) logBreak(b, uuid, name);
    }

    /**
     * Logt Blöcke, die abgebaut werden, weil ein Piston sie verschoben hat.
     * Solche Blöcke kommen über den Push-/Pull-Event nicht in {@code event.getBlocks()},
     * obwohl sie physisch zerstört werden. Dieser Helfer enumeriert diese abhängigen
     * Blöcke und schreibt für jeden eine {@code logBreak} — aber NICHT für den von
     * dem Piston tatsächlich verschobenen Block selbst (der bereits getrennt verschoben
     * und geloggt wird).
     */
    private void logDetachedByPiston(List<Block> moved) {
        // With no moved blocks, nothing can detach.
        if (moved.isEmpty()) return;
        // Seeding visited with the moved blocks stops the cascade from walking back into them or
        // treating one moved block as a dependent of another.
        Set<Block> visited = new LinkedHashSet<>(moved);
        // Frozen copy taken before cascading: visited grows below, and only the original moved
        // blocks must be skipped when logging.
        Set<Block> movedSet = Set.copyOf(visited);

        for (Block block : moved) {
            for (BlockFace face : FACES_6) {
                Block neighbor = block.getRelative(face);
                if (visited.contains(neighbor)) continue;
                BlockFace attachFace = face.getOppositeFace();
                // Only neighbours resting on a moved block start a cascade; collectCascade then
                // finds the dependents of those dependents.
                if (dependsOn(neighbor, attachFace)) {
                    collectCascade(neighbor, visited);
                }
            }
        }

        for (Block b : visited) {
            if (movedSet.contains(b)) continue;
            logBreak(b, SYSTEM_UUID, "#piston");
        }
    }

    /** Durchsucht rekursiv ab {@code block} nach über die 6 Nachbarn abhängigen Blöcken. */
    private void collectCascade(Block block, Set<Block> visited) {
        // Air ends the search, so the walk stops at empty space and a cascade started on air logs
        // nothing.
        if (block.getType().isAir()) return;
        // add returns false for a block already seen, which stops loops such as two bed halves
        // leading back to each other.
        if (!visited.add(block)) return;

        // The other half of a bed or other two-part block is collected even though it does not
        // rest on this block, and its own dependents are then searched too.
        Block half = findConnectedHalf(block);
        if (half != null) collectCascade(half, visited);

        for (BlockFace face : FACES_6) {
            Block neighbor = block.getRelative(face);
            if (visited.contains(neighbor)) continue;
            // attachFace = auf welcher Seite von {@code neighbor} hängt {@code block}.
            // Das ist face.getOppositeFace() (von block aus in Richtung Nachbar gehen,
            // dann zurück zu block).
            BlockFace attachFace = face.getOppositeFace();
            // Example: block is stone and face is UP, so neighbor is the block above and
            // attachFace is DOWN; a standing torch there depends on its DOWN side and is recursed
            // into.
            if (dependsOn(neighbor, attachFace)) {
                collectCascade(neighbor, visited);
            }
        }
    }

    /**
     * Prüft, ob {@code neighbor} von einem Block auf seiner {@code attachFace}-Seite abhängt.
     * attachFace -&gt; Unten (DOWN) = am Boden attached, UP = an der Decke attached,
     *                 horizontal = an einer Wand attached.
     */
    private boolean dependsOn(Block neighbor, BlockFace attachFace) {
        Material m = neighbor.getType();
        // Air and fluids never count as dependents, so a cascade never logs water or lava as
        // broken.
        if (m.isAir() || m == Material.WATER || m == Material.LAVA) return false;
        BlockData data = neighbor.getBlockData();

        // Wall-attached über FaceAttachable+Directional
        if (data instanceof FaceAttachable fa && data instanceof Directional dir) {
            // Maps how the block is mounted to the side that must support it: floor mounts need
            // the block below, ceiling mounts the block above, wall mounts the block opposite
            // their facing. Example: a button facing EAST on a wall needs its WEST side, so it is
            // collected when the block to its west breaks.
            BlockFace required = switch (fa.getAttachedFace()) {
                case FLOOR -> BlockFace.DOWN;
                case CEILING -> BlockFace.UP;
                case WALL -> dir.getFacing().getOppositeFace();
            };
            // FaceAttachable blocks always return here, so they never reach the floor and ceiling
            // lists below.
            return required == attachFace;
        }

        // Wall-attached ohne FaceAttachable: Ladder, TripwireHook, Wallsigns,
        // wall-mounted Torches/Banners/Heads
        if (data instanceof Directional dir) {
            // Name matching covers the many wall torch, banner, head, skull and coral fan variants
            // without listing each material.
            String n = m.name();
            if (m == Material.LADDER || m == Material.TRIPWIRE_HOOK
                    || Tag.WALL_SIGNS.isTagged(m) || Tag.WALL_HANGING_SIGNS.isTagged(m)
                    || n.contains("WALL_TORCH") || n.contains("WALL_BANNER")
                    || n.contains("WALL_HEAD") || n.contains("WALL_SKULL")
                    || n.contains("WALL_FAN") || n.contains("CORAL_WALL_FAN")) {
                // Directional blocks outside this list fall through, so beds, doors, repeaters and
                // similar still reach the floor checks.
                return dir.getFacing().getOppositeFace() == attachFace;
            }
        }

        // Floor-attached (Unterseite = attachFace DOWN)
        if (attachFace == BlockFace.DOWN) {
            // Torches (standing)
            if (m == Material.TORCH || m == Material.SOUL_TORCH
                    || m == Material.REDSTONE_TORCH) return true;
            // Pressure Plates
            if (Tag.PRESSURE_PLATES.isTagged(m)) return true;
            // Rails
            if (Tag.RAILS.isTagged(m)) return true;
            // Redstone / Circuits
            if (m == Material.REDSTONE_WIRE || m == Material.REPEATER
                    || m == Material.COMPARATOR) return true;
            // Standing Signs
            if (Tag.STANDING_SIGNS.isTagged(m)) return true;
            // Doors
            if (Tag.DOORS.isTagged(m)) return true;
            // Saplings
            if (Tag.SAPLINGS.isTagged(m)) return true;
            // Small Flowers / Double-High-Plants
            if (Tag.SMALL_FLOWERS.isTagged(m)) return true;
            // Two-high flowers are listed here because SMALL_FLOWERS does not cover them. Their
            // upper half also matches when the lower half breaks, and findConnectedHalf links the
            // halves either way.
            if (m == Material.SUNFLOWER || m == Material.LILAC || m == Material.ROSE_BUSH
                    || m == Material.PEONY || m == Material.PITCHER_PLANT) return true;
            // Candles
            if (Tag.CANDLES.isTagged(m)) return true;
            // Banners (floor)
            if (Tag.BANNERS.isTagged(m)) return true;
            // Carpets
            if (Tag.WOOL_CARPETS.isTagged(m)) return true;
            // Flower Pots
            if (Tag.FLOWER_POTS.isTagged(m)) return true;
            // Zuckerrohr, Kaktus, Bambus
            if (m == Material.SUGAR_CANE || m == Material.CACTUS
                    || m == Material.BAMBOO || m == Material.BAMBOO_SAPLING) return true;
            // Seagrass / Kelp (unterwasser)
            if (m == Material.SEAGRASS || m == Material.TALL_SEAGRASS
                    || m == Material.KELP || m == Material.KELP_PLANT) return true;
            // Grass / Ferns
            if (m == Material.SHORT_GRASS || m == Material.TALL_GRASS
                    || m == Material.FERN || m == Material.LARGE_FERN) return true;
            // Crops
            if (m == Material.WHEAT || m == Material.CARROTS || m == Material.POTATOES
                    || m == Material.BEETROOTS || m == Material.NETHER_WART
                    || m == Material.SWEET_BERRY_BUSH || m == Material.PITCHER_CROP
                    || m == Material.TORCHFLOWER || m == Material.TORCHFLOWER_CROP
                    || m == Material.MELON_STEM || m == Material.PUMPKIN_STEM
                    || m == Material.ATTACHED_MELON_STEM
                    || m == Material.ATTACHED_PUMPKIN_STEM) return true;
            // Weitere Pflanzen
            if (m == Material.DEAD_BUSH || m == Material.LILY_PAD
                    || m == Material.FROGSPAWN) return true;
            // Pilze
            if (m == Material.RED_MUSHROOM || m == Material.BROWN_MUSHROOM) return true;
            // Snow layers and moss carpets are treated like wool carpets, resting on the block
            // below.
            if (m == Material.SNOW || m == Material.MOSS_CARPET
                    || m == Material.PALE_MOSS_CARPET) return true;
            // Floor Heads (standing skulls, z.B. DRAGON_HEAD)
            String n = m.name();
            // Wall heads and skulls have already returned in the Directional branch, so this
            // suffix match only sees standing ones. A piston head also ends in "_HEAD" but rests
            // on its piston, not on the block below.
            if ((n.endsWith("_HEAD") && m != Material.PISTON_HEAD) || n.endsWith("_SKULL")) return true;
            // Beds (floor)
            if (Tag.BEDS.isTagged(m)) return true;
        }

        // Ceiling-attached (Oberseite = attachFace UP)
        if (attachFace == BlockFace.UP) {
            // Lanterns depend on the block above only when hanging; a standing lantern is in no
            // floor list, so it is never collected.
            if ((m == Material.LANTERN || m == Material.SOUL_LANTERN)
                    && data instanceof Lantern lantern) {
                return lantern.isHanging();
            }
            // These count as hanging from above whatever their orientation or state.
            if (m == Material.CHAIN || m == Material.VINE || m == Material.HANGING_ROOTS) return true;
            // Dripstone counts as hanging only when it points down; upward dripstone is in no
            // floor list and is never collected.
            if (m == Material.POINTED_DRIPSTONE && data instanceof PointedDripstone pd) {
                return pd.getVerticalDirection() == BlockFace.DOWN;
            }
            // Hanging Signs an der Decke (WALL_HANGING_SIGNS ist bereits durch Directional oben geregelt)
            String n = m.name();
            if (n.endsWith("_HANGING_SIGN") && !Tag.WALL_HANGING_SIGNS.isTagged(m)) return true;
        }

        // Anything unmatched, including ordinary solid blocks, counts as free-standing, so the
        // cascade stops there.
        return false;
    }

    /** Liefert die zweite Hälfte eines Betts oder zweiteiligen Blocks (oder null). */
    private Block findConnectedHalf(Block block) {
        BlockData data = block.getBlockData();
        if (data instanceof Bed bed) {
            // From the head, the foot lies opposite the facing; from the foot, the head lies along
            // it. Example: for a bed facing NORTH, the head is north of the foot.
            BlockFace face = bed.getPart() == Bed.Part.HEAD
                    ? bed.getFacing().getOppositeFace() : bed.getFacing();
            Block other = block.getRelative(face);
            // The partner is returned only if it has the same material, so a missing or replaced
            // half gives null and the cascade ignores it.
            if (other.getType() == block.getType()) return other;
        } else if (data instanceof Bisected bi) {
            // Any Bisected block pairs its bottom half with the block above and its top half with
            // the block below.
            BlockFace dir = bi.getHalf() == Bisected.Half.BOTTOM ? BlockFace.UP : BlockFace.DOWN;
            Block other = block.getRelative(dir);
            if (other.getType() == block.getType()) return other;
        }
        return null;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        Player player = event.getPlayer();
        Block block = event.getBlock();

        // The replaced state supplies the old type and data, so placing into water or grass
        // records what was there before.
        logPlace(block, player.getUniqueId().toString(), player.getName(),
                block.getType().name(), block.getBlockData().getAsString(),
                event.getBlockReplacedState().getType().name(),
                event.getBlockReplacedState().getBlockData().getAsString());

        // Only fluids and fire get a flow owner.
        Material type = block.getType();
        if (type == Material.WATER || type == Material.LAVA
                || type == Material.FIRE || type == Material.SOUL_FIRE) {
            // Ownership lets later flow, burn and spread events from this position credit this
            // player.
            rememberFlowOwner(key(block.getLocation()),
                    player.getUniqueId(), player.getName());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBucketEmpty(PlayerBucketEmptyEvent event) {
        Player player = event.getPlayer();
        Block block = event.getBlock();
        // Only water and lava buckets continue. The new data comes from the material's default
        // block data rather than from the target block.
        Material type = switch (event.getBucket()) {
            case WATER_BUCKET -> Material.WATER;
            case LAVA_BUCKET -> Material.LAVA;
            default -> null;
        };
        if (type == null) return;

        logPlace(block, player.getUniqueId().toString(), player.getName(),
                type.name(), type.createBlockData().getAsString(),
                block.getType().name(), block.getBlockData().getAsString());

        // The emptying player owns the fluid at this position, so onBlockFromTo can credit its
        // flow to them.
        rememberFlowOwner(key(block.getLocation()),
                player.getUniqueId(), player.getName());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBucketFill(PlayerBucketFillEvent event) {
        Player player = event.getPlayer();
        Block block = event.getBlock();
        Material type = block.getType();
        // Only blocks that are water or lava are logged as picked up.
        if (type != Material.WATER && type != Material.LAVA) return;

        logBreak(block, player.getUniqueId().toString(), player.getName());
        String k = key(block.getLocation());
        // Forgetting the owner here means any later flow from this position is credited to
        // '#flow'.
        flowOwners.remove(k);
        flowOwnerNames.remove(k);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockFromTo(BlockFromToEvent event) {
        Block from = event.getBlock();
        Block to = event.getToBlock();
        Material fromType = from.getType();
        // Only water and lava movement is tracked; the event for any other block type returns
        // here.
        if (fromType != Material.WATER && fromType != Material.LAVA) return;

        String fromKey = key(from.getLocation());
        UUID ownerUuid = flowOwners.get(fromKey);
        String ownerName = flowOwnerNames.get(fromKey);
        // Flow from an unowned position is logged with the non-player id and the name '#flow'.
        String uuid = ownerUuid != null ? ownerUuid.toString() : SYSTEM_UUID;
        String name = ownerName != null ? ownerName : "#flow";

        // Capture old target type before the flow fills it
        String oldType = to.getType().name();
        String oldData = to.getBlockData().getAsString();

        // Log one tick later (when block is actually filled)
        // The lambda reads the target's type and data when it runs, so it records whatever is
        // there one tick later. oldType and oldData were captured before the flow and still
        // describe the block it replaced.
        Bukkit.getScheduler().runTaskLater(plugin, () -> logPlace(
                        to, uuid, name,
                        to.getType().name(), to.getBlockData().getAsString(),
                        oldType, oldData),
                1L);

        // Ownership passes only along owned flow, one block per event, so a player's fluid keeps
        // its owner as it runs, unless the maps are cleared at MAX_FLOW_OWNERS.
        if (ownerUuid != null) {
            String toKey = key(to.getLocation());
            rememberFlowOwner(toKey, ownerUuid, ownerName);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        Entity entity = event.getEntity();
        Player owner = explosionOwner(entity);
        if (owner != null) {
            cascadeBreakAll(event.blockList(), owner.getUniqueId().toString(), owner.getName());
            return;
        }
        // Without a player owner, the rows are credited to the lowercased entity type, for example
        // '#creeper'.
        cascadeBreakAll(event.blockList(), SYSTEM_UUID, "#" + entity.getType().name().toLowerCase());
    }

    private Player explosionOwner(Entity entity) {
        // Checked in order: the TNT's direct source if it is a player, then the UUID stored by
        // onTntPrime, then a projectile's shooter. The stored UUID is resolved with
        // Bukkit.getPlayer, which finds online players only. Anything else returns null.
        if (entity instanceof TNTPrimed tnt) {
            Entity source = tnt.getSource();
            if (source instanceof Player player) return player;
            String owner = tnt.getPersistentDataContainer().get(igniterKey, PersistentDataType.STRING);
            if (owner != null) {
                Player player = Bukkit.getPlayer(UUID.fromString(owner));
                if (player != null) return player;
            }
        }
        if (entity instanceof Projectile projectile && projectile.getShooter() instanceof Player shooter) {
            return shooter;
        }
        return null;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockIgnite(BlockIgniteEvent event) {
        Player player = event.getPlayer();
        // Ignitions without a player return early, and their fire gets no owner.
        if (player == null) return;

        Block block = event.getBlock();
        // Logged as plain FIRE with default data, whatever the ignited block was before.
        logPlace(block, player.getUniqueId().toString(), player.getName(),
                Material.FIRE.name(), Material.FIRE.createBlockData().getAsString(),
                block.getType().name(), block.getBlockData().getAsString());

        // The igniting player owns the fire at this position.
        rememberFlowOwner(key(block.getLocation()),
                player.getUniqueId(), player.getName());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTntPrime(EntitySpawnEvent event) {
        if (!(event.getEntity() instanceof TNTPrimed tnt)) return;

        Entity source = tnt.getSource();
        // Only player-primed TNT gets the igniter tag, which gives explosionOwner a fallback.
        if (source instanceof Player player) {
            tnt.getPersistentDataContainer().set(igniterKey,
                    PersistentDataType.STRING, player.getUniqueId().toString());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        // Block-caused explosions have no tracked owner and are always credited to '#explosion'.
        cascadeBreakAll(event.blockList(), SYSTEM_UUID, "#explosion");
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBurn(BlockBurnEvent event) {
        Block source = event.getIgnitingBlock();
        // Credit goes to the owner recorded at the fire block that burned this one. Both id and
        // name must be known, otherwise the row is credited to '#fire'. A null igniting block
        // skips both lookups.
        UUID owner = source == null ? null : flowOwners.get(key(source.getLocation()));
        String ownerName = source == null ? null : flowOwnerNames.get(key(source.getLocation()));
        if (owner != null && ownerName != null) {
            cascadeBreak(event.getBlock(), owner.toString(), ownerName);
            return;
        }
        cascadeBreak(event.getBlock(), SYSTEM_UUID, "#fire");
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockSpread(BlockSpreadEvent event) {
        Block block = event.getBlock();
        // newState is what the block becomes while the live block still shows its old type, so
        // each row pairs the new with the old.
        BlockState newState = event.getNewState();

        // Only spreads from a block with a known owner are logged.
        Block source = event.getSource();
        String sourceKey = key(source.getLocation());
        UUID ownerUuid = flowOwners.get(sourceKey);
        String ownerName = flowOwnerNames.get(sourceKey);
        if (ownerUuid == null) return;

        logPlace(block,
                ownerUuid.toString(), ownerName,
                newState.getType().name(), newState.getBlockData().getAsString(),
                block.getType().name(), block.getBlockData().getAsString());

        // Passing ownership on lets a player's fire keep its owner at every block it spreads to.
        rememberFlowOwner(key(block.getLocation()), ownerUuid, ownerName);
    }


    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onStructureGrow(StructureGrowEvent event) {
        Player player = event.getPlayer();
        // Growth with no player behind it is credited to '#growth'.
        String uuid = player != null ? player.getUniqueId().toString() : SYSTEM_UUID;
        String name = player != null ? player.getName() : "#growth";

        logStateChanges(event.getBlocks(), uuid, name);
    }

    // bone meal fertilization
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onFertilize(BlockFertilizeEvent event) {
        Player player = event.getPlayer();
        // Bone meal applied without a player, as by a dispenser, is credited to '#growth'.
        String uuid = player != null ? player.getUniqueId().toString() : SYSTEM_UUID;
        String name = player != null ? player.getName() : "#growth";

        logStateChanges(event.getBlocks(), uuid, name);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSpongeAbsorb(SpongeAbsorbEvent event) {
        // Each state is what the sponge turns that block into; the live block still holds the
        // water being removed, which becomes the old type.
        for (BlockState state : event.getBlocks()) {
            Block block = state.getBlock();
            logPlace(block, SYSTEM_UUID, "#sponge",
                    state.getType().name(), state.getBlockData().getAsString(),
                    block.getType().name(), block.getBlockData().getAsString());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHopperTransfer(InventoryMoveItemEvent event) {
        // Hopper logging stays off unless BlockLog.LogHopperTransfers is set to true in the plugin
        // config.
        if (!plugin.getConfig().getBoolean("BlockLog.LogHopperTransfers", false)) return;
        Location target = event.getDestination().getLocation();
        // Destinations without a world location are skipped.
        if (target == null) return;
        Block block = target.getBlock();
        // Writes an action code 2 row at the destination block, with the moved item serialized
        // after the 'HT:' prefix in the state field.
        database.logAction(new LogEntry(
                System.currentTimeMillis(), SYSTEM_UUID, "#hopper", 2,
                block.getWorld().getName(), block.getX(), block.getY(), block.getZ(),
                block.getType().name(), "", "", "",
                "HT:" + StateSerializer.serializeItemsForLog(
                        new ItemStack[]{event.getItem()})
        ));
    }

    /** Logs bulk block-state changes (structure growth, fertilization) as places
     *  attributed to one actor, using each new state against the current block. */
    private void logStateChanges(List<BlockState> states, String uuid, String name) {
        // The old side is read from the live block, so this relies on the event arriving before
        // the new states are applied.
        for (BlockState state : states) {
            Block block = state.getBlock();
            logPlace(block, uuid, name, state.getType().name(), state.getBlockData().getAsString(),
                    block.getType().name(), block.getBlockData().getAsString());
        }
    }

    // Natural block forming, fading and leaf decay are not logged.
    @EventHandler public void onBlockForm(BlockFormEvent event) {}
    @EventHandler public void onBlockFade(BlockFadeEvent event) {}
    @EventHandler public void onLeavesDecay(LeavesDecayEvent event) {}

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPistonExtend(BlockPistonExtendEvent event) {
        logPiston(event.getBlocks(), event.getDirection());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPistonRetract(BlockPistonRetractEvent event) {
        logPiston(event.getBlocks(), event.getDirection());
    }

    /**
     * Logt die Block-Bewegungen, die durch ein Piston-Extension/-Retraction entstehen:
     * für jeden verschobenen Block einen Break am originalen Standort und einen Place
     * an der Zielposition (origin.relative(direction)). Zuvor werden abhängige Blöcke,
     * die dabei abfallen, als Break geloggt.
     */
    private void logPiston(List<Block> blocks, BlockFace direction) {
        // Blöcke, die nicht von dem Piston selbst bewegt werden, sondern physisch
        // zerstört werden (z.B. Fackeln an Seiten) — einzeln
        // loggen, weil Bukkit sie nicht in getBlocks() enumeriert.
        logDetachedByPiston(blocks);

        // Type and data are read before logBreak, so the place row at the destination copies the
        // block as it stood.
        for (Block block : blocks) {
            String type = block.getType().name();
            String data = block.getBlockData().getAsString();
            logBreak(block, SYSTEM_UUID, "#piston");
            Block newPos = block.getRelative(direction);
            // A piston head or moving-piston block at the destination is recorded as air in the
            // old fields. Any other block there, including another moved block, is recorded as it
            // currently is.
            boolean head = newPos.getType() == Material.PISTON_HEAD
                    || newPos.getType() == Material.MOVING_PISTON;
            logPlace(newPos, SYSTEM_UUID, "#piston",
                    type, data,
                    head ? Material.AIR.name() : newPos.getType().name(),
                    head ? Material.AIR.createBlockData().getAsString()
                         : newPos.getBlockData().getAsString());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityChangeBlock(EntityChangeBlockEvent event) {
        Block block = event.getBlock();
        Material to = event.getTo();
        String uuid = SYSTEM_UUID;
        // The default actor is the lowercased entity type, for example '#enderman'; a player
        // causer replaces it.
        String name = "#" + event.getEntityType().name().toLowerCase();
        if (event.getEntity() instanceof Player causer) {
            uuid = causer.getUniqueId().toString();
            name = causer.getName();
        }

        // A change to AIR is a removal and goes through the cascade, so blocks resting on it are
        // logged too; any other target is a place using the event's new block data.
        if (to == Material.AIR) {
            cascadeBreak(block, uuid, name);
        } else {
            logPlace(block, uuid, name,
                    to.name(), event.getBlockData().getAsString(),
                    block.getType().name(), block.getBlockData().getAsString());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSignChange(SignChangeEvent event) {
        Player player = event.getPlayer();
        Block block = event.getBlock();

        // Record the sign as it was before the text change
        String blockData = block.getBlockData().getAsString();
        String oldStateData = StateSerializer.captureState(block);

        // Action code 0, as for a break, holding the sign's pre-edit data and state; the new text
        // is not part of this row.
        database.logAction(new LogEntry(
                System.currentTimeMillis(), player.getUniqueId().toString(), player.getName(), 0,
                block.getWorld().getName(), block.getX(), block.getY(), block.getZ(),
                block.getType().name(), "", "",
                blockData, oldStateData));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHangingPlace(HangingPlaceEvent event) {
        Player player = event.getPlayer();
        // Hanging placements without a player are not logged.
        if (player == null) return;
        // The row's position is the block containing the entity's location.
        Block block = event.getEntity().getLocation().getBlock();
        logHanging(block, player.getUniqueId().toString(), player.getName(),
                event.getEntity(), true);
    }

    /**
     * Writes an action code 5 row whose type is the entity type, not a material. The state field
     * holds the serialized entity after 'HP:' for a placement or 'HB:' for a break.
     */
    private void logHanging(Block block, String uuid, String name, Hanging hanging, boolean placed) {
        database.logAction(new LogEntry(
                System.currentTimeMillis(), uuid, name, 5,
                block.getWorld().getName(), block.getX(), block.getY(), block.getZ(),
                hanging.getType().name(), "", "", "",
                (placed ? "HP:" : "HB:") + StateSerializer.encodeHanging(hanging)
        ));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHangingBreak(HangingBreakEvent event) {
        String name = "#hanging_break";
        String uuid = SYSTEM_UUID;
        // Causes without an entity keep '#hanging_break'. A player remover is credited by id and
        // name, and any other remover by its lowercased entity type.
        if (event instanceof HangingBreakByEntityEvent byEntity) {
            Entity remover = byEntity.getRemover();
            if (remover instanceof Player p) {
                uuid = p.getUniqueId().toString();
                name = p.getName();
            } else if (remover != null) {
                name = "#" + remover.getType().name().toLowerCase();
            }
        }
        Block block = event.getEntity().getLocation().getBlock();
        logHanging(block, uuid, name, event.getEntity(), false);
    }

    private void rememberFlowOwner(String key, UUID owner, String ownerName) {
        // A null owner or name stores nothing, so the two maps stay in step.
        if (owner == null || ownerName == null) return;
        // Overwriting a key that is already present never triggers the clear, even at the cap.
        if (flowOwners.size() >= MAX_FLOW_OWNERS && !flowOwners.containsKey(key)) {
            flowOwners.clear();
            flowOwnerNames.clear();
        }
        flowOwners.put(key, owner);
        flowOwnerNames.put(key, ownerName);
    }

    private String key(Location loc) {
        // Example: a block at x 10, y 64, z -3 in world 'world' gives 'world:10:64:-3'. Every
        // location inside one block shares a key.
        return loc.getWorld().getName() + ':' + loc.getBlockX()
                + ':' + loc.getBlockY() + ':' + loc.getBlockZ();
    }

    // Container tracking
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        // Drops any pending snapshot, so a player who leaves with a container open leaves no
        // entries behind.
        containerSnapshots.remove(id);
        containerLocations.remove(id);
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        List<ItemStack> drops = event.getDrops();
        // Deaths with no drops, such as under keepInventory, write nothing.
        if (drops.isEmpty()) return;
        ItemStack[] items = drops.toArray(new ItemStack[0]);
        // The drops are stored after a 'D:' prefix in a code 3 row at the block the player died
        // in, with 'PLAYER_DEATH' in the type field.
        String stateData = "D:" + StateSerializer.serializeItemsForLog(items);
        Location loc = player.getLocation();
        database.logAction(new LogEntry(
                System.currentTimeMillis(),
                player.getUniqueId().toString(),
                player.getName(),
                3,
                loc.getWorld().getName(), loc.getBlockX(), loc.getBlockY(), loc.getBlockZ(),
                "PLAYER_DEATH", "", "", "", stateData
        ));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onInventoryOpen(InventoryOpenEvent event) {
        if (!(event.getPlayer() instanceof Player p)) return;
        Inventory inv = event.getInventory();
        Location loc = inv.getLocation();
        // Inventories without a world location are skipped.
        if (loc == null) return;
        Block block = loc.getBlock();
        if (!CONTAINERS.contains(block.getType())) return;
        // Each stack is cloned, so later edits to the live inventory cannot change the snapshot,
        // and empty slots stay null. Example: a 27-slot chest gives a 27-element array.
        ItemStack[] snapshot = new ItemStack[inv.getContents().length];
        for (int i = 0; i < snapshot.length; i++) {
            ItemStack it = inv.getContents()[i];
            snapshot[i] = it == null ? null : it.clone();
        }
        containerSnapshots.put(p.getUniqueId(), snapshot);
        containerLocations.put(p.getUniqueId(), loc.clone());
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player p)) return;
        // Both entries are removed first, so each open is compared at most once, even when the
        // close is ignored below.
        ItemStack[] before = containerSnapshots.remove(p.getUniqueId());
        Location loc = containerLocations.remove(p.getUniqueId());
        if (before == null || loc == null) return;
        Inventory inv = event.getInventory();
        Location current = inv.getLocation();
        // The inventory must be at the same block as when it was opened; otherwise nothing is
        // logged.
        if (current == null
                || !current.getWorld().equals(loc.getWorld())
                || current.getBlockX() != loc.getBlockX()
                || current.getBlockY() != loc.getBlockY()
                || current.getBlockZ() != loc.getBlockZ()) return;
        ItemStack[] after = inv.getContents();
        boolean changed = false;
        // Slots are compared up to the longer length, with a missing slot counting as empty. Two
        // stacks match only if isSimilar holds and their amounts agree, so taking 1 item from a
        // stack of 64 counts as a change. The loop stops at the first difference.
        int len = Math.max(before.length, after.length);
        for (int i = 0; i < len; i++) {
            ItemStack a = i < before.length ? before[i] : null;
            ItemStack b = i < after.length ? after[i] : null;
            if (a == null && b == null) continue;
            if (a == null || b == null || !a.isSimilar(b) || a.getAmount() != b.getAmount()) {
                changed = true;
                break;
            }
        }
        if (!changed) return;
        Block block = loc.getBlock();
        // Before and after are joined with '||' after the 'CT:' prefix in a code 4 row.
        String stateData = "CT:" + StateSerializer.serializeItemsForLog(before)
                + "||" + StateSerializer.serializeItemsForLog(after);
        database.logAction(new LogEntry(
                System.currentTimeMillis(),
                p.getUniqueId().toString(),
                p.getName(),
                4,
                block.getWorld().getName(), block.getX(), block.getY(), block.getZ(),
                block.getType().name(), "", "", "", stateData
        ));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerInteract(PlayerInteractEvent event) {
        if (event.getClickedBlock() == null) return;
        // Only right-clicks on a tracked container block are logged, as a code 2 row built with
        // LogEntry's shorter constructor; the row records the click whether or not the contents
        // change.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        Block block = event.getClickedBlock();
        if (!CONTAINERS.contains(block.getType())) return;

        Player player = event.getPlayer();
        database.logAction(new LogEntry(
                System.currentTimeMillis(),
                player.getUniqueId().toString(),
                player.getName(),
                2,
                block.getWorld().getName(),
                block.getX(), block.getY(), block.getZ(),
                block.getType().name(),
                ""
        ));
    }
}
