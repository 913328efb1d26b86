// Stand-in server's block tags: which materials a tag holds, by name rules over this server's materials.
package standin;

import java.util.Set;
import java.util.function.Predicate;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Tag;

/**
 * Decides membership by rules over material names, not by the game's tag lists. For example,
 * small_flowers here holds only dandelion, poppy and torchflower.
 */
public final class StandinTag implements Tag<Material> {
    private static final Set<String> SMALL_FLOWERS = Set.of("DANDELION", "POPPY", "TORCHFLOWER");
    private final NamespacedKey key;
    private final Predicate<String> rule;

    private StandinTag(String name, Predicate<String> rule) {
        this.key = NamespacedKey.minecraft(name);
        this.rule = rule;
    }

    public static StandinTag of(String name) {
        Predicate<String> rule = switch (name) {
            case "wall_signs" -> n -> n.endsWith("_WALL_SIGN");
            case "wall_hanging_signs" -> n -> n.endsWith("_WALL_HANGING_SIGN");
            case "standing_signs" -> n -> n.endsWith("_SIGN") && !n.contains("_WALL_") && !n.endsWith("_HANGING_SIGN");
            case "pressure_plates" -> n -> n.endsWith("_PRESSURE_PLATE");
            case "rails" -> n -> n.equals("RAIL") || n.endsWith("_RAIL");
            case "doors" -> n -> n.endsWith("_DOOR");
            case "saplings" -> n -> n.endsWith("_SAPLING") && !n.equals("BAMBOO_SAPLING");
            case "small_flowers" -> SMALL_FLOWERS::contains;
            case "candles" -> n -> n.equals("CANDLE") || n.endsWith("_CANDLE");
            case "banners" -> n -> n.endsWith("_BANNER");
            case "wool_carpets" -> n -> n.endsWith("_CARPET") && !n.endsWith("MOSS_CARPET");
            case "flower_pots" -> n -> n.equals("FLOWER_POT") || n.startsWith("POTTED_");
            case "beds" -> n -> n.endsWith("_BED");
            default -> throw new IllegalArgumentException("Unknown tag " + name);
        };
        return new StandinTag(name, rule);
    }

    @Override
    public boolean isTagged(Material item) {
        return item != null && item.isBlock() && rule.test(item.name());
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }
}
