// Stand-in server's enchantments: the vanilla enchantment keys, and the registry that finds them.
package standin;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.enchantments.Enchantment;

public final class StandinEnchantment extends Enchantment {
    private static final Map<NamespacedKey, Enchantment> BY_KEY = new LinkedHashMap<>();
    /**
     * Only the vanilla keys listed below are found; on Paper the registry also holds enchantments
     * that data packs add.
     */
    public static final Registry<Enchantment> REGISTRY = BY_KEY::get;

    static {
        for (String key : ("aqua_affinity bane_of_arthropods binding_curse blast_protection breach channeling density"
                + " depth_strider efficiency feather_falling fire_aspect fire_protection flame fortune frost_walker impaling"
                + " infinity knockback looting loyalty luck_of_the_sea lure mending multishot piercing power"
                + " projectile_protection protection punch quick_charge respiration riptide sharpness silk_touch smite"
                + " soul_speed sweeping_edge swift_sneak thorns unbreaking vanishing_curse wind_burst").split(" ")) {
            NamespacedKey k = NamespacedKey.minecraft(key);
            BY_KEY.put(k, new StandinEnchantment(k));
        }
    }

    private final NamespacedKey key;

    private StandinEnchantment(NamespacedKey key) {
        this.key = key;
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public String toString() {
        return key.toString();
    }
}
