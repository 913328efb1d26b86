// Stand-in server's block data: a material and its properties, written "minecraft:name[key=value,...]"
// (properties sorted by key). Which properties a material has follows simple name rules.
package standin;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.FaceAttachable;
import org.bukkit.block.data.type.Bed;
import org.bukkit.block.data.type.Chest;
import org.bukkit.block.data.type.Lantern;
import org.bukkit.block.data.type.PointedDripstone;
import org.bukkit.block.data.type.Slab;
import org.bukkit.block.data.type.Stairs;
import org.bukkit.block.data.type.TrapDoor;

public class StandinBlockData implements BlockData {
    static final Set<String> TALL_PLANTS = Set.of("SUNFLOWER", "LILAC", "ROSE_BUSH", "PEONY", "TALL_GRASS",
            "LARGE_FERN", "TALL_SEAGRASS", "PITCHER_PLANT");
    private static final Set<String> AGED = Set.of("WHEAT", "CARROTS", "POTATOES", "BEETROOTS", "NETHER_WART",
            "MELON_STEM", "PUMPKIN_STEM", "SWEET_BERRY_BUSH", "TORCHFLOWER_CROP", "CACTUS", "SUGAR_CANE", "KELP");
    /** The values a property may take, by "key:default value". */
    private static final Map<String, String> CHOICES = Map.of("type:single", "single,left,right",
            "type:bottom", "top,bottom,double", "type:normal", "normal,sticky", "half:lower", "lower,upper",
            "half:bottom", "top,bottom", "part:foot", "head,foot", "face:wall", "floor,wall,ceiling");
    /** Default properties by name rule; the first rule that matches a material's name applies. */
    private static final List<Map.Entry<Predicate<String>, String>> RULES = List.of(
            rule(n -> n.equals("CHEST") || n.equals("TRAPPED_CHEST"), "facing=north,type=single,waterlogged=false"),
            rule(n -> n.endsWith("_BED"), "facing=north,occupied=false,part=foot"),
            rule(n -> n.endsWith("_DOOR"), "facing=north,half=lower,hinge=left,open=false,powered=false"),
            rule(TALL_PLANTS::contains, "half=lower"),
            rule(n -> n.endsWith("_STAIRS"), "facing=north,half=bottom,shape=straight,waterlogged=false"),
            rule(n -> n.endsWith("_TRAPDOOR"), "facing=north,half=bottom,open=false,powered=false,waterlogged=false"),
            rule(n -> n.endsWith("_SLAB"), "type=bottom,waterlogged=false"),
            rule(n -> n.endsWith("LANTERN"), "hanging=false,waterlogged=false"),
            rule(n -> n.equals("POINTED_DRIPSTONE"), "thickness=tip,vertical_direction=up,waterlogged=false"),
            rule(n -> n.equals("LEVER") || n.endsWith("_BUTTON"), "face=wall,facing=north,powered=false"),
            rule(n -> n.endsWith("_WALL_SIGN") || n.endsWith("_WALL_HANGING_SIGN") || n.equals("LADDER")
                    || n.equals("ENDER_CHEST"), "facing=north,waterlogged=false"),
            rule(n -> n.endsWith("_SIGN"), "rotation=0,waterlogged=false"),
            rule(n -> n.endsWith("WALL_TORCH") || n.endsWith("_WALL_BANNER") || n.endsWith("_WALL_HEAD")
                    || n.endsWith("_WALL_SKULL") || n.equals("ANVIL") || n.equals("OBSERVER"), "facing=north"),
            rule(n -> n.equals("TRIPWIRE_HOOK"), "attached=false,facing=north,powered=false"),
            rule(n -> n.equals("REPEATER"), "delay=1,facing=north,locked=false,powered=false"),
            rule(n -> n.equals("COMPARATOR"), "facing=north,mode=compare,powered=false"),
            rule(n -> n.equals("PISTON") || n.equals("STICKY_PISTON"), "extended=false,facing=north"),
            rule(n -> n.equals("PISTON_HEAD"), "facing=north,short=false,type=normal"),
            rule(n -> n.equals("DISPENSER") || n.equals("DROPPER"), "facing=north,triggered=false"),
            rule(n -> n.endsWith("FURNACE") || n.equals("SMOKER"), "facing=north,lit=false"),
            rule(n -> n.equals("BARREL"), "facing=north,open=false"),
            rule(n -> n.equals("LECTERN"), "facing=north,has_book=false,powered=false"),
            rule(n -> n.equals("HOPPER"), "enabled=true,facing=down"),
            rule(n -> n.endsWith("CAMPFIRE"), "facing=north,lit=true,signal_fire=false,waterlogged=false"),
            rule(n -> n.endsWith("SHULKER_BOX"), "facing=up"),
            rule(n -> n.equals("WATER") || n.equals("LAVA"), "level=0"),
            rule(AGED::contains, "age=0"),
            rule(n -> n.endsWith("_LOG"), "axis=y"));

    final Material material;
    final TreeMap<String, String> props;

    StandinBlockData(Material material, Map<String, String> props) {
        this.material = material;
        this.props = new TreeMap<>(props);
    }

    private static Map.Entry<Predicate<String>, String> rule(Predicate<String> test, String props) {
        return Map.entry(test, props);
    }

    private static Map<String, String> defaults(Material m) {
        Map<String, String> out = new LinkedHashMap<>();
        for (Map.Entry<Predicate<String>, String> r : RULES) {
            if (!r.getKey().test(m.name())) continue;
            for (String kv : r.getValue().split(",")) out.put(kv.split("=")[0], kv.split("=")[1]);
            break;
        }
        // A name that no rule matches gives an empty map, so that block has no properties in this
        // stub, though in the game fences, walls and redstone wire, for example, have several.
        return out;
    }

    /** The default data of a block material. */
    public static StandinBlockData of(Material m) {
        if (m == null || !m.isBlock()) throw new IllegalArgumentException("Not a block: " + m);
        return create(m, defaults(m));
    }

    /** Parses "minecraft:name[key=value,...]" (or "name"); unknown names, properties or values throw. */
    public static StandinBlockData parse(String text) {
        String s = text.trim();
        int open = s.indexOf('[');
        String name = open < 0 ? s : s.substring(0, open);
        if (name.startsWith("minecraft:")) name = name.substring(10);
        Material m = name.matches("[a-z0-9_]+") ? Material.matchMaterial(name) : null;
        if (m == null || !m.isBlock()) throw new IllegalArgumentException("Unknown block: " + text);
        Map<String, String> defs = defaults(m);
        Map<String, String> props = new LinkedHashMap<>(defs);
        if (open >= 0) {
            if (!s.endsWith("]")) throw new IllegalArgumentException("Bad block data: " + text);
            String inner = s.substring(open + 1, s.length() - 1);
            for (String kv : inner.isEmpty() ? new String[0] : inner.split(",")) {
                String[] p = kv.split("=", 2);
                String def = defs.get(p[0].trim());
                String value = p.length == 2 ? p[1].trim() : "";
                if (def == null || !fits(p[0].trim(), def, value)) {
                    throw new IllegalArgumentException("Bad property " + kv + " for " + m.name().toLowerCase(Locale.ROOT));
                }
                props.put(p[0].trim(), value);
            }
        }
        return create(m, props);
    }

    private static boolean fits(String key, String def, String value) {
        if (def.equals("true") || def.equals("false")) return value.equals("true") || value.equals("false");
        // Any digits pass for a number property in this stub, so age=99 parses, while the game
        // accepts only the property's own range and Bukkit's createBlockData throws on a value
        // outside it.
        if (def.matches("\\d+")) return value.matches("\\d+");
        // Any BlockFace name passes in this stub, such as north_east or self, while in the game
        // facing and vertical_direction take only the directions that the block allows.
        if (key.equals("facing") || key.equals("vertical_direction")) return face(value) != null;
        String allowed = CHOICES.get(key + ":" + def);
        return allowed != null ? List.of(allowed.split(",")).contains(value) : value.matches("[a-z_]+");
    }

    private static BlockFace face(String value) {
        for (BlockFace f : BlockFace.values()) if (f.name().toLowerCase(Locale.ROOT).equals(value)) return f;
        return null;
    }

    static StandinBlockData create(Material m, Map<String, String> props) {
        String n = m.name();
        if (m == Material.CHEST || m == Material.TRAPPED_CHEST) return new ChestData(m, props);
        if (n.endsWith("_BED")) return new BedData(m, props);
        if (n.endsWith("_STAIRS")) return new StairsData(m, props);
        if (n.endsWith("_TRAPDOOR")) return new TrapDoorData(m, props);
        if (n.endsWith("_SLAB")) return new SlabData(m, props);
        if (n.endsWith("LANTERN")) return new LanternData(m, props);
        if (m == Material.POINTED_DRIPSTONE) return new DripstoneData(m, props);
        if (props.containsKey("face")) return new SwitchData(m, props);
        if (props.containsKey("half") && props.containsKey("facing")) return new DoorData(m, props);
        if (props.containsKey("half")) return new HalfData(m, props);
        if (props.containsKey("facing")) return new FacingData(m, props);
        return new StandinBlockData(m, props);
    }

    String get(String key) {
        return props.get(key);
    }

    void set(String key, String value) {
        if (!props.containsKey(key)) throw new IllegalArgumentException(material + " has no property " + key);
        props.put(key, value);
    }

    BlockFace facing(String key) {
        return face(get(key));
    }

    void facing(BlockFace face) {
        set("facing", face.name().toLowerCase(Locale.ROOT));
    }

    /** "upper"/"top" is the top half; doors and tall plants say lower/upper, stairs and trapdoors bottom/top. */
    Bisected.Half half() {
        String h = get("half");
        return h.equals("upper") || h.equals("top") ? Bisected.Half.TOP : Bisected.Half.BOTTOM;
    }

    void half(Bisected.Half half) {
        boolean doorLike = get("half").equals("lower") || get("half").equals("upper");
        set("half", half == Bisected.Half.TOP ? (doorLike ? "upper" : "top") : (doorLike ? "lower" : "bottom"));
    }

    @Override
    public Material getMaterial() {
        return material;
    }

    @Override
    public String getAsString() {
        StringBuilder sb = new StringBuilder(material.getKey().toString());
        if (!props.isEmpty()) {
            sb.append('[');
            props.forEach((k, v) -> sb.append(sb.charAt(sb.length() - 1) == '[' ? "" : ",").append(k).append('=').append(v));
            sb.append(']');
        }
        return sb.toString();
    }

    @Override
    public StandinBlockData clone() {
        return create(material, props);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandinBlockData d && d.material == material && d.props.equals(props);
    }

    @Override
    public int hashCode() {
        return material.hashCode() * 31 + props.hashCode();
    }

    @Override
    public String toString() {
        return getAsString();
    }

    static class FacingData extends StandinBlockData implements Directional {
        FacingData(Material m, Map<String, String> p) {
            super(m, p);
        }

        @Override
        public BlockFace getFacing() {
            return facing("facing");
        }

        @Override
        public void setFacing(BlockFace facing) {
            facing(facing);
        }
    }

    static class ChestData extends FacingData implements Chest {
        ChestData(Material m, Map<String, String> p) {
            super(m, p);
        }

        @Override
        public Type getType() {
            return Type.valueOf(get("type").toUpperCase(Locale.ROOT));
        }

        @Override
        public void setType(Type type) {
            set("type", type.name().toLowerCase(Locale.ROOT));
        }
    }

    static class BedData extends FacingData implements Bed {
        BedData(Material m, Map<String, String> p) {
            super(m, p);
        }

        @Override
        public Part getPart() {
            return Part.valueOf(get("part").toUpperCase(Locale.ROOT));
        }

        @Override
        public void setPart(Part part) {
            set("part", part.name().toLowerCase(Locale.ROOT));
        }
    }

    static class DoorData extends FacingData implements Bisected {
        DoorData(Material m, Map<String, String> p) {
            super(m, p);
        }

        @Override
        public Half getHalf() {
            return half();
        }

        @Override
        public void setHalf(Half half) {
            half(half);
        }
    }

    static class StairsData extends DoorData implements Stairs {
        StairsData(Material m, Map<String, String> p) {
            super(m, p);
        }
    }

    static class TrapDoorData extends DoorData implements TrapDoor {
        TrapDoorData(Material m, Map<String, String> p) {
            super(m, p);
        }
    }

    static class HalfData extends StandinBlockData implements Bisected {
        HalfData(Material m, Map<String, String> p) {
            super(m, p);
        }

        @Override
        public Half getHalf() {
            return half();
        }

        @Override
        public void setHalf(Half half) {
            half(half);
        }
    }

    static class SwitchData extends FacingData implements FaceAttachable {
        SwitchData(Material m, Map<String, String> p) {
            super(m, p);
        }

        @Override
        public AttachedFace getAttachedFace() {
            return AttachedFace.valueOf(get("face").toUpperCase(Locale.ROOT));
        }
    }

    static class SlabData extends StandinBlockData implements Slab {
        SlabData(Material m, Map<String, String> p) {
            super(m, p);
        }
    }

    static class LanternData extends StandinBlockData implements Lantern {
        LanternData(Material m, Map<String, String> p) {
            super(m, p);
        }

        @Override
        public boolean isHanging() {
            return Boolean.parseBoolean(get("hanging"));
        }
    }

    static class DripstoneData extends StandinBlockData implements PointedDripstone {
        DripstoneData(Material m, Map<String, String> p) {
            super(m, p);
        }

        @Override
        public BlockFace getVerticalDirection() {
            return facing("vertical_direction");
        }
    }
}
