// Stand-in server's world: blocks kept in a map over a flat ground (bedrock at the bottom, then the
// filler up to the surface layer at y=64, air above), tile content (container items, sign text,
// custom names), entities, time, weather, spawn and border. Particles are printed.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Chunk;
import org.bukkit.DyeColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Chest;
import org.bukkit.block.Container;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.type.Bed;
import org.bukkit.block.data.type.Stairs;
import org.bukkit.block.data.type.TrapDoor;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Painting;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Stores only the blocks that were set, over ground worked out from y alone. An untouched column
 * is therefore bedrock, then filler, then one top layer at y=64, then air. Time and weather move
 * only through tick. Dropping items, changing weather and spawning particles print a line besides
 * or instead of what the game does.
 */
public class StandinWorld implements World {
    public static final int SURFACE = 64;
    final StandinServer server;
    private final String name;
    private final int minY;
    private final int maxY;
    private final Material fill;
    private final Material top;
    private final Map<Pos, Cell> cells = new ConcurrentHashMap<>();
    final List<Entity> entities = new CopyOnWriteArrayList<>();
    private final Location spawn;
    private final double borderSize = 5.9999968E7;
    private volatile long fullTime;
    private volatile boolean storm;
    private volatile boolean thundering;
    private volatile int weatherDuration;

    record Pos(int x, int y, int z) {
    }

    static final class Cell {
        volatile StandinBlockData data;
        Tile tile;

        Cell(StandinBlockData data) {
            this.data = data;
        }
    }

    /** What a block keeps beside its data: a container's items, a sign's two sides, a custom name. */
    static final class Tile {
        Inventory inventory;
        String customName;
        final String[][] lines = {{"", "", "", ""}, {"", "", "", ""}};
        final DyeColor[] colors = {DyeColor.BLACK, DyeColor.BLACK};
        final boolean[] glowing = new boolean[2];

        Tile copy() {
            Tile t = new Tile();
            t.inventory = inventory;
            t.customName = customName;
            for (int side = 0; side < 2; side++) {
                t.lines[side] = lines[side].clone();
                t.colors[side] = colors[side];
                t.glowing[side] = glowing[side];
            }
            return t;
        }

        void copyTextFrom(Tile t) {
            rename(t.customName);
            for (int side = 0; side < 2; side++) {
                lines[side] = t.lines[side].clone();
                colors[side] = t.colors[side];
                glowing[side] = t.glowing[side];
            }
        }

        /** The container's inventory, made on first use with the given state as its holder. */
        Inventory inventory(StandinBlockState holder) {
            if (inventory == null) {
                StandinInventory inv = new StandinInventory((InventoryHolder) holder, containerSize(holder.getType()),
                        customName != null ? customName : title(holder.getType()));
                inv.location = holder.getLocation();
                inventory = inv;
            }
            return inventory;
        }

        /** Takes a new custom name; the inventory is remade under the new title, keeping its items. */
        void rename(String name) {
            if (Objects.equals(name, customName)) return;
            customName = name;
            if (inventory instanceof StandinInventory old) {
                StandinInventory inv = new StandinInventory(old.getHolder(), old.getSize(), name != null ? name : old.title);
                inv.location = old.location;
                for (int i = 0; i < old.getSize(); i++) inv.setItem(i, old.getItem(i));
                inventory = inv;
            }
        }
    }

    /** A world: its name, height range and ground layers. */
    public StandinWorld(StandinServer server, String name, int minY, int maxY, Material fill, Material top) {
        this.server = server;
        this.name = name;
        this.minY = minY;
        this.maxY = maxY;
        this.fill = fill;
        this.top = top;
        this.spawn = new Location(this, 0.5, SURFACE + 1, 0.5);
    }

    /** Containers: chests, barrels, shulker boxes, hoppers, droppers, dispensers, furnaces, brewing stands. */
    public static boolean isContainer(Material m) {
        String n = m.name();
        return n.endsWith("CHEST") && !n.equals("ENDER_CHEST") && m.isBlock() || n.endsWith("SHULKER_BOX")
                || n.equals("BARREL") || n.equals("HOPPER") || n.equals("DROPPER") || n.equals("DISPENSER")
                || n.endsWith("FURNACE") || n.equals("SMOKER") || n.equals("BREWING_STAND");
    }

    public static boolean isSign(Material m) {
        return m.name().endsWith("_SIGN");
    }

    static int containerSize(Material m) {
        return switch (m.name()) {
            case "HOPPER", "BREWING_STAND" -> 5;
            case "DROPPER", "DISPENSER" -> 9;
            case "FURNACE", "BLAST_FURNACE", "SMOKER" -> 3;
            default -> 27;
        };
    }

    static String title(Material m) {
        String n = m.name().toLowerCase(Locale.ROOT).replace('_', ' ');
        return Character.toUpperCase(n.charAt(0)) + n.substring(1);
    }

    /** The ground a position has while nothing was set there. */
    Material ground(int y) {
        if (y < minY || y >= maxY || y > SURFACE) return Material.AIR;
        if (y == minY) return Material.BEDROCK;
        return y == SURFACE ? top : fill;
    }

    StandinBlockData data(int x, int y, int z) {
        Cell c = cells.get(new Pos(x, y, z));
        return c != null ? c.data : StandinBlockData.of(ground(y));
    }

    Material type(int x, int y, int z) {
        Cell c = cells.get(new Pos(x, y, z));
        return c != null ? c.data.material : ground(y);
    }

    /** Sets a block; its tile content stays only while the material stays the same. */
    void set(int x, int y, int z, StandinBlockData data) {
        if (y < minY || y >= maxY) return;
        Cell c = cells.computeIfAbsent(new Pos(x, y, z), k -> new Cell(StandinBlockData.of(ground(y))));
        synchronized (c) {
            if (c.data.material != data.material || c.tile == null) {
                c.tile = isContainer(data.material) || isSign(data.material) ? new Tile() : null;
            }
            c.data = data.clone();
        }
    }

    /** The live tile content at a position, or null. */
    Tile tile(int x, int y, int z) {
        Cell c = cells.get(new Pos(x, y, z));
        return c == null ? null : c.tile;
    }

    StandinBlockState state(int x, int y, int z, boolean snapshot) {
        Tile t = tile(x, y, z);
        StandinBlockData d = data(x, y, z);
        if (t != null && t.inventory == null && isContainer(d.material)) {
            t.inventory(StandinBlockState.of(this, x, y, z, d.clone(), t));
        }
        return StandinBlockState.of(this, x, y, z, d.clone(), t == null ? null : snapshot ? t.copy() : t);
    }

    /** Advances time and weather by one tick. */
    void tick() {
        fullTime++;
        // When the countdown ends, both rain and thunder stop, and if it was not raining nothing
        // happens. In the game, the end of the rain countdown flips the rain either way, and
        // thunder keeps its own timer.
        if (weatherDuration > 0 && --weatherDuration == 0 && storm) {
            storm = false;
            thundering = false;
            server.print("[world] " + name + ": the rain stops");
        }
    }

    /** Breaks a block as the game does: container items drop, and the block, its other half and what it held up become air. */
    void breakBlock(StandinBlock block) {
        Set<StandinBlock> gone = new LinkedHashSet<>();
        collect(block, gone);
        for (StandinBlock b : gone) {
            if (b.getState(false) instanceof Container c) {
                Inventory inv = c instanceof Chest chest ? chest.getBlockInventory() : c.getInventory();
                for (ItemStack item : inv.getContents()) {
                    if (item != null) dropItemNaturally(b.getLocation().add(0.5, 0.5, 0.5), item);
                }
                inv.clear();
            }
            BlockData before = b.getBlockData();
            b.setType(Material.AIR);
            if (before instanceof org.bukkit.block.data.type.Chest half && half.getType() != org.bukkit.block.data.type.Chest.Type.SINGLE) {
                StandinBlock partner = b.getRelative(chestSide(half.getFacing(), half.getType()));
                if (partner.getBlockData() instanceof org.bukkit.block.data.type.Chest other && partner.getType() == before.getMaterial()) {
                    other.setType(org.bukkit.block.data.type.Chest.Type.SINGLE);
                    partner.setBlockData(other);
                }
            }
        }
    }

    /** Where the other half of a chest lies: to the facing's right for a LEFT half, to its left for a RIGHT half. */
    static BlockFace chestSide(BlockFace facing, org.bukkit.block.data.type.Chest.Type type) {
        BlockFace right = switch (facing) {
            case NORTH -> BlockFace.EAST;
            case EAST -> BlockFace.SOUTH;
            case SOUTH -> BlockFace.WEST;
            default -> BlockFace.NORTH;
        };
        return type == org.bukkit.block.data.type.Chest.Type.LEFT ? right : right.getOppositeFace();
    }

    private void collect(StandinBlock block, Set<StandinBlock> gone) {
        if (block.getType().isAir() || !gone.add(block)) return;
        StandinBlock half = otherHalf(block);
        if (half != null) collect(half, gone);
        for (BlockFace face : BlockFace.values()) {
            StandinBlock next = block.getRelative(face);
            if (!gone.contains(next) && restsOn(next, face)) collect(next, gone);
        }
    }

    /** A bed's other part, or a door's or tall plant's other half. */
    static StandinBlock otherHalf(StandinBlock block) {
        BlockData data = block.getBlockData();
        StandinBlock other = null;
        if (data instanceof Bed bed) {
            other = block.getRelative(bed.getPart() == Bed.Part.HEAD ? bed.getFacing().getOppositeFace() : bed.getFacing());
        } else if (data instanceof Bisected bi && !(data instanceof Stairs) && !(data instanceof TrapDoor)) {
            other = block.getRelative(bi.getHalf() == Bisected.Half.BOTTOM ? BlockFace.UP : BlockFace.DOWN);
        }
        return other != null && other.getType() == block.getType() ? other : null;
    }

    /** Whether a block needs the block on its side opposite to the face (from that block to it) to stay. */
    private static boolean restsOn(StandinBlock block, BlockFace face) {
        StandinBlockData data = block.getWorld().data(block.getX(), block.getY(), block.getZ());
        String n = data.material.name();
        String attached = data.get("face");
        if (face == BlockFace.UP) {
            if ("floor".equals(attached) || data instanceof Bed) return true;
            if (data instanceof Bisected bi && !(data instanceof Stairs) && !(data instanceof TrapDoor)) {
                return bi.getHalf() == Bisected.Half.BOTTOM;
            }
            return !n.contains("WALL") && (n.endsWith("TORCH") || n.endsWith("RAIL") || n.endsWith("_PRESSURE_PLATE")
                    || n.endsWith("_SIGN") && !n.endsWith("HANGING_SIGN") || n.endsWith("_BANNER") || n.endsWith("_CARPET")
                    || n.endsWith("_SAPLING") || n.endsWith("_MUSHROOM") || n.endsWith("_HEAD") || n.endsWith("_SKULL")
                    || n.endsWith("_STEM") || n.endsWith("_CROP") || n.startsWith("POTTED_") || FLOOR.contains(n));
        }
        if (face == BlockFace.DOWN) {
            return "ceiling".equals(attached) || "true".equals(data.get("hanging")) || n.equals("HANGING_ROOTS")
                    || n.equals("POINTED_DRIPSTONE") && "down".equals(data.get("vertical_direction"))
                    || n.endsWith("_HANGING_SIGN") && !n.contains("WALL");
        }
        return data instanceof Directional d && d.getFacing() == face
                && (n.contains("WALL_") || n.equals("LADDER") || n.equals("TRIPWIRE_HOOK") || "wall".equals(attached));
    }

    private static final Set<String> FLOOR = Set.of("REDSTONE_WIRE", "REPEATER", "COMPARATOR", "CANDLE", "FLOWER_POT",
            "SNOW", "SHORT_GRASS", "FERN", "DEAD_BUSH", "DANDELION", "POPPY", "TORCHFLOWER", "WHEAT", "CARROTS",
            "POTATOES", "BEETROOTS", "NETHER_WART", "SWEET_BERRY_BUSH", "CACTUS", "SUGAR_CANE", "BAMBOO",
            "BAMBOO_SAPLING", "SEAGRASS", "KELP", "KELP_PLANT");

    /** The first block that is not air or fluid on the line from the eye along its yaw and pitch. */
    StandinBlock rayTrace(Location eye, double range) {
        double yaw = Math.toRadians(eye.getYaw());
        double pitch = Math.toRadians(eye.getPitch());
        double dx = -Math.sin(yaw) * Math.cos(pitch);
        double dy = -Math.sin(pitch);
        double dz = Math.cos(yaw) * Math.cos(pitch);
        for (double d = 0; d <= range; d += 0.02) {
            int x = (int) Math.floor(eye.getX() + dx * d);
            int y = (int) Math.floor(eye.getY() + dy * d);
            int z = (int) Math.floor(eye.getZ() + dz * d);
            Material m = type(x, y, z);
            if (!m.isAir() && m != Material.WATER && m != Material.LAVA) return getBlockAt(x, y, z);
        }
        return null;
    }

    public Location getSpawnLocation() {
        return spawn.clone();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getMinHeight() {
        return minY;
    }

    @Override
    public int getMaxHeight() {
        return maxY;
    }

    /** The highest y at x/z whose block is not air (the world's bottom if all is air). */
    @Override
    public int getHighestBlockYAt(int x, int z) {
        for (int y = maxY - 1; y > minY; y--) if (!type(x, y, z).isAir()) return y;
        return minY;
    }

    @Override
    public StandinBlock getBlockAt(int x, int y, int z) {
        return new StandinBlock(this, x, y, z);
    }

    @Override
    public StandinBlock getBlockAt(Location location) {
        return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    @Override
    public CompletableFuture<Chunk> getChunkAtAsync(int x, int z) {
        // Completes at once with a record that holds only the world and the coordinates; nothing
        // is loaded.
        return CompletableFuture.completedFuture(new StandinChunk(this, x, z));
    }

    record StandinChunk(World getWorld, int getX, int getZ) implements Chunk {
    }

    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        StandinEntity.DroppedItem dropped = new StandinEntity.DroppedItem(this, location, item.clone());
        entities.add(dropped);
        server.print("[world] dropped " + item.getAmount() + " " + item.getType() + " at " + where(location));
        return dropped;
    }

    /** Spawns an item frame or a painting (the entities this server can make). */
    @Override
    public <T extends Entity> T spawn(Location location, Class<T> clazz) {
        // Only item frames and paintings can be made; any other class throws. A real server spawns
        // most entity types.
        StandinEntity e;
        if (clazz == ItemFrame.class) e = new StandinEntity.Frame(this, location);
        else if (clazz == Painting.class) e = new StandinEntity.Picture(this, location);
        else throw new IllegalArgumentException("This server cannot spawn " + clazz.getSimpleName());
        EntitySpawnEvent event = new EntitySpawnEvent(e);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) entities.add(e);
        return clazz.cast(e);
    }

    @Override
    public Collection<Entity> getNearbyEntities(Location location, double dx, double dy, double dz) {
        List<Entity> out = new ArrayList<>();
        List<Entity> all = new ArrayList<>(entities);
        for (Player p : server.getOnlinePlayers()) if (p.getWorld() == this) all.add(p);
        for (Entity e : all) {
            Location l = e.getLocation();
            // Compares each entity's location point with the box. Bukkit tests whether the
            // entity's bounding box overlaps it, so a large entity whose centre lies just outside
            // counts there but not here.
            if (Math.abs(l.getX() - location.getX()) <= dx && Math.abs(l.getY() - location.getY()) <= dy
                    && Math.abs(l.getZ() - location.getZ()) <= dz) out.add(e);
        }
        return out;
    }

    @Override
    public WorldBorder getWorldBorder() {
        // The size is fixed at the game's default maximum, and the centre is fixed at the origin.
        return new WorldBorder() {
            public double getSize() {
                return borderSize;
            }

            /** The stand-in's border is centred on the origin. */
            public Location getCenter() {
                return new Location(StandinWorld.this, 0, 0, 0);
            }
        };
    }

    @Override
    public long getTime() {
        return fullTime % 24000;
    }

    /** Moves the clock forward to the next time of day given (0-23999). */
    @Override
    public void setTime(long time) {
        long margin = Math.floorMod(time - fullTime, 24000L);
        fullTime += margin;
        server.print("[world] " + name + ": time is " + getTime());
    }

    @Override
    public boolean hasStorm() {
        return storm;
    }

    @Override
    public void setStorm(boolean storm) {
        this.storm = storm;
        weatherDuration = 0;
        server.print("[world] " + name + ": storm " + storm);
    }

    @Override
    public boolean isThundering() {
        return thundering;
    }

    @Override
    public void setThundering(boolean thundering) {
        this.thundering = thundering;
        server.print("[world] " + name + ": thunder " + thundering);
    }

    @Override
    public int getWeatherDuration() {
        return weatherDuration;
    }

    @Override
    public void setWeatherDuration(int duration) {
        weatherDuration = duration;
    }

    @Override
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
            double offsetZ, double extra) {
        // Only prints a line; no player is sent a particle, and the offsets and extra are ignored.
        server.print("[particle] " + particle + " x" + count + " at " + where(location));
    }

    static String where(Location l) {
        return (l.getWorld() == null ? "?" : l.getWorld().getName())
                + String.format(Locale.ROOT, " %.1f %.1f %.1f", l.getX(), l.getY(), l.getZ());
    }

    @Override
    public String toString() {
        return "StandinWorld{name=" + name + "}";
    }
}
