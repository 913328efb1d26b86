// Stand-in server's "@" verbs for what players do to blocks: @break, @place and @use
// (<name> <x> <y> <z> [material] [world]). The player first turns to look at the block.
package standin;

import java.util.Locale;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.type.Bed;
import org.bukkit.block.data.type.Chest;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public final class WorldActions {
    /** What a placed block may take the place of. */
    private static final Set<Material> REPLACEABLE = Set.of(Material.WATER, Material.LAVA, Material.FIRE,
            Material.SOUL_FIRE, Material.SHORT_GRASS, Material.TALL_GRASS, Material.FERN, Material.LARGE_FERN,
            Material.DEAD_BUSH, Material.SNOW, Material.VINE, Material.SEAGRASS, Material.TALL_SEAGRASS);

    private WorldActions() {
    }

    static void register(StandinServer s) {
        s.actions.put("break", (server, a) -> breakBlock(server, server.online(a[0]), block(server, a, 4)));
        s.actions.put("place", (server, a) -> place(server, server.online(a[0]), block(server, a, 5),
                material(a[4])));
        s.actions.put("use", (server, a) -> use(server, server.online(a[0]), block(server, a, 4)));
    }

    private static StandinBlock block(StandinServer server, String[] a, int worldArg) {
        World w = a.length > worldArg ? server.getWorld(a[worldArg]) : server.online(a[0]).getWorld();
        if (w == null) throw new IllegalArgumentException("unknown world " + a[worldArg]);
        return ((StandinWorld) w).getBlockAt(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]));
    }

    private static Material material(String name) {
        Material m = Material.matchMaterial(name);
        if (m == null) throw new IllegalArgumentException("unknown material " + name);
        return m;
    }

    private static String at(StandinBlock b) {
        return b.getWorld().getName() + " " + b.getX() + " " + b.getY() + " " + b.getZ();
    }

    /** Turns the player to look at the block's centre, as a player does before clicking it. */
    private static void lookAt(StandinPlayer p, StandinBlock b) {
        Location eye = p.location.clone().add(0, StandinPlayer.EYE_HEIGHT, 0);
        double dx = b.getX() + 0.5 - eye.getX();
        double dy = b.getY() + 0.5 - eye.getY();
        double dz = b.getZ() + 0.5 - eye.getZ();
        p.location.setYaw((float) Math.toDegrees(-Math.atan2(dx, dz)));
        p.location.setPitch((float) Math.toDegrees(-Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
    }

    /** The horizontal way the player looks. */
    private static BlockFace looking(StandinPlayer p) {
        int quarter = Math.floorMod(Math.round(p.location.getYaw() / 90f), 4);
        return new BlockFace[] {BlockFace.SOUTH, BlockFace.WEST, BlockFace.NORTH, BlockFace.EAST}[quarter];
    }

    private static ItemStack held(StandinPlayer p) {
        ItemStack item = p.getInventory().getItemInMainHand();
        return item == null || item.getType().isAir() ? null : item;
    }

    /** A click on the block; false (and a printed line) if a plug-in cancelled it. */
    private static boolean click(StandinServer server, StandinPlayer p, StandinBlock b, Action action) {
        lookAt(p, b);
        PlayerInteractEvent event = new PlayerInteractEvent(p, action, held(p), b, EquipmentSlot.HAND);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) server.print("[world] " + p.getName() + "'s click on " + at(b) + " was cancelled");
        return !event.isCancelled();
    }

    static void breakBlock(StandinServer server, StandinPlayer p, StandinBlock b) {
        if (!click(server, p, b, Action.LEFT_CLICK_BLOCK)) return;
        Material type = b.getType();
        if (type.isAir() || type == Material.WATER || type == Material.LAVA) {
            server.print("[world] nothing to break at " + at(b));
            return;
        }
        BlockBreakEvent event = new BlockBreakEvent(b, p);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            server.print("[world] break cancelled at " + at(b) + " (" + type + ")");
            return;
        }
        b.getWorld().breakBlock(b);
        p.addStatistic(org.bukkit.Statistic.MINE_BLOCK, type, 1);
        server.print("[world] " + p.getName() + " broke " + type + " at " + at(b));
    }

    /**
     * Unlike a Paper server, where placing is a right-click that first fires PlayerInteractEvent
     * and takes the block from the held item, this places the given material directly: no interact
     * event is fired, and the player's hand and inventory are neither checked nor reduced.
     */
    static void place(StandinServer server, StandinPlayer p, StandinBlock b, Material type) {
        lookAt(p, b);
        if (!REPLACEABLE.contains(b.getType()) && !b.getType().isAir()) {
            server.print("[world] cannot place at " + at(b) + ": " + b.getType() + " is there");
            return;
        }
        if (type == Material.WATER_BUCKET || type == Material.LAVA_BUCKET) {
            PlayerBucketEmptyEvent event = new PlayerBucketEmptyEvent(p, b, type);
            server.getPluginManager().callEvent(event);
            if (event.isCancelled()) {
                server.print("[world] bucket cancelled at " + at(b));
                return;
            }
            // The player's inventory is left untouched here, whereas in survival Paper turns the
            // poured bucket back into an empty one.
            b.setType(type == Material.WATER_BUCKET ? Material.WATER : Material.LAVA);
            server.print("[world] " + p.getName() + " poured " + b.getType() + " at " + at(b));
            return;
        }
        if (!type.isBlock()) throw new IllegalArgumentException(type + " is no block");
        if (type == Material.FIRE) {
            BlockIgniteEvent ignite = new BlockIgniteEvent(b, BlockIgniteEvent.IgniteCause.FLINT_AND_STEEL, p);
            server.getPluginManager().callEvent(ignite);
            if (ignite.isCancelled()) {
                server.print("[world] ignite cancelled at " + at(b));
                return;
            }
        }
        BlockState replaced = b.getState();
        StandinBlockData data = StandinBlockData.of(type);
        if (data instanceof Directional d && d.getFacing().getModY() == 0) {
            String n = type.name();
            boolean away = n.endsWith("_DOOR") || n.endsWith("_BED") || n.endsWith("_STAIRS") || n.endsWith("_TRAPDOOR")
                    || n.endsWith("_FENCE_GATE");
            d.setFacing(away ? looking(p) : looking(p).getOppositeFace());
        }
        // the second half of a door, tall plant or bed
        StandinBlock second = null;
        StandinBlockData secondData = null;
        if (data instanceof Bed bed) {
            second = b.getRelative(bed.getFacing());
            secondData = data.clone();
            ((Bed) secondData).setPart(Bed.Part.HEAD);
        } else if (data instanceof Bisected && data.get("half").equals("lower")) {
            second = b.getRelative(BlockFace.UP);
            secondData = data.clone();
            ((Bisected) secondData).setHalf(Bisected.Half.TOP);
        }
        if (second != null && !second.getType().isAir() && !REPLACEABLE.contains(second.getType())) {
            server.print("[world] cannot place at " + at(b) + ": no room for the other half");
            return;
        }
        BlockState secondBefore = second == null ? null : second.getState();
        // a chest next to a single chest of the same kind and facing joins it
        StandinBlock partner = null;
        BlockState partnerBefore = null;
        if (data instanceof Chest chest) {
            for (Chest.Type side : new Chest.Type[] {Chest.Type.LEFT, Chest.Type.RIGHT}) {
                StandinBlock n = b.getRelative(StandinWorld.chestSide(chest.getFacing(), side));
                if (n.getType() == type && n.getBlockData() instanceof Chest other && other.getType() == Chest.Type.SINGLE
                        && other.getFacing() == chest.getFacing()) {
                    partner = n;
                    partnerBefore = n.getState();
                    chest.setType(side);
                    other.setType(side == Chest.Type.LEFT ? Chest.Type.RIGHT : Chest.Type.LEFT);
                    n.setBlockData(other);
                    break;
                }
            }
        }
        b.setBlockData(data);
        if (second != null) second.setBlockData(secondData);
        BlockPlaceEvent event = new BlockPlaceEvent(b, replaced, p);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            replaced.update(true, true);
            if (secondBefore != null) secondBefore.update(true, true);
            if (partnerBefore != null) partnerBefore.update(true, true);
            server.print("[world] place cancelled at " + at(b) + " (" + type + ")");
            return;
        }
        if (type.isItem()) p.addStatistic(org.bukkit.Statistic.USE_ITEM, type, 1);
        server.print("[world] " + p.getName() + " placed " + type + " at " + at(b)
                + (partner != null ? " (joined the chest at " + at(partner) + ")" : ""));
    }

    static void use(StandinServer server, StandinPlayer p, StandinBlock b) {
        if (!click(server, p, b, Action.RIGHT_CLICK_BLOCK)) return;
        ItemStack item = held(p);
        Material type = b.getType();
        if (item != null && item.getType() == Material.BUCKET && (type == Material.WATER || type == Material.LAVA)) {
            PlayerBucketFillEvent event = new PlayerBucketFillEvent(p, b, Material.BUCKET);
            server.getPluginManager().callEvent(event);
            if (event.isCancelled()) {
                server.print("[world] bucket cancelled at " + at(b));
                return;
            }
            // The held item stays an empty BUCKET here, whereas in survival Paper replaces it with
            // the filled bucket.
            b.setType(Material.AIR);
            server.print("[world] " + p.getName() + " scooped up " + type + " at " + at(b));
        } else if (b.getState() instanceof Container container) {
            p.openInventory(container.getInventory());
        } else if (b.getWorld().data(b.getX(), b.getY(), b.getZ()).get("open") != null && !type.name().equals("BARREL")
                && !type.name().equals("IRON_DOOR") && !type.name().equals("IRON_TRAPDOOR")) {
            boolean open = !Boolean.parseBoolean(b.getWorld().data(b.getX(), b.getY(), b.getZ()).get("open"));
            for (StandinBlock part : new StandinBlock[] {b, StandinWorld.otherHalf(b)}) {
                if (part == null) continue;
                StandinBlockData d = (StandinBlockData) part.getBlockData();
                d.set("open", String.valueOf(open));
                part.setBlockData(d);
            }
            server.print("[world] " + p.getName() + (open ? " opened " : " closed ") + type + " at " + at(b));
        } else if (type == Material.LEVER) {
            StandinBlockData d = (StandinBlockData) b.getBlockData();
            d.set("powered", String.valueOf(!Boolean.parseBoolean(d.get("powered"))));
            b.setBlockData(d);
            server.print("[world] " + p.getName() + " switched the lever at " + at(b) + " "
                    + (d.get("powered").equals("true") ? "on" : "off"));
        } else {
            server.print("[world] " + p.getName() + " used " + type.name().toLowerCase(Locale.ROOT) + " at " + at(b));
        }
    }
}
