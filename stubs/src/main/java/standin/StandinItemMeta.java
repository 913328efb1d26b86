// Stand-in server's item meta: name, lore, enchantments, damage and plug-in data of an item
// (every item meta can take damage); heads get StandinSkullMeta.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.Damageable;

public class StandinItemMeta implements Damageable {
    String displayName;
    List<String> lore;
    int damage;
    public Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    StandinDataContainer data = new StandinDataContainer();

    /** The meta a new item of this material has; null for air. */
    public static StandinItemMeta forType(Material type) {
        if (type == null || type.isAir()) return null;
        // Only player heads get a meta of their own kind here; Bukkit gives many other materials
        // their own meta types too, such as BookMeta for written books or PotionMeta for potions,
        // which this stub never makes.
        return type == Material.PLAYER_HEAD ? new StandinSkullMeta() : new StandinItemMeta();
    }

    /** This meta as the given material takes it: the same object if it fits, else a copy of the right kind. */
    public StandinItemMeta convert(Material type) {
        StandinItemMeta fresh = forType(type);
        if (fresh == null) return null;
        if (fresh.getClass() == getClass()) return this;
        fresh.copyFrom(this);
        return fresh;
    }

    void copyFrom(StandinItemMeta o) {
        displayName = o.displayName;
        lore = o.lore == null ? null : new ArrayList<>(o.lore);
        damage = o.damage;
        enchants = new LinkedHashMap<>(o.enchants);
        data = o.data.clone();
    }

    public boolean isEmpty() {
        return displayName == null && lore == null && damage == 0 && enchants.isEmpty() && data.values.isEmpty();
    }

    @Override
    public boolean hasDisplayName() {
        return displayName != null;
    }

    @Override
    public String getDisplayName() {
        return displayName == null ? "" : displayName;
    }

    @Override
    public void setDisplayName(String name) {
        displayName = name == null || name.isEmpty() ? null : name;
    }

    @Override
    public boolean hasLore() {
        return lore != null;
    }

    @Override
    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void setLore(List<String> lore) {
        this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore);
    }

    @Override
    public void setDamage(int damage) {
        this.damage = Math.max(0, damage);
    }

    @Override
    public StandinDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public StandinItemMeta clone() {
        try {
            StandinItemMeta copy = (StandinItemMeta) super.clone();
            copy.copyFrom(this);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandinItemMeta m && m.getClass() == getClass() && Objects.equals(m.displayName, displayName)
                && Objects.equals(m.lore, lore) && m.damage == damage && m.enchants.equals(enchants) && m.data.equals(data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, damage, enchants, data);
    }

    @Override
    public String toString() {
        return toMap().toString();
    }

    /** Plain data for an item's stream form: only JDK types. */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        if (displayName != null) map.put("name", displayName);
        if (lore != null) map.put("lore", new ArrayList<>(lore));
        if (damage != 0) map.put("damage", damage);
        if (!enchants.isEmpty()) {
            Map<String, Integer> e = new LinkedHashMap<>();
            enchants.forEach((k, v) -> e.put(k.getKey().toString(), v));
            map.put("enchants", e);
        }
        if (!data.values.isEmpty()) map.put("data", new LinkedHashMap<>(data.values));
        return map;
    }

    /** The meta for an item of the given material, read back from toMap's data. */
    @SuppressWarnings("unchecked")
    public static StandinItemMeta fromMap(Material type, Map<?, ?> map) {
        StandinItemMeta m = forType(type);
        if (m == null) return null;
        m.displayName = (String) map.get("name");
        if (map.get("lore") instanceof List<?> l) m.lore = new ArrayList<>((List<String>) l);
        if (map.get("damage") instanceof Integer d) m.damage = d;
        if (map.get("enchants") instanceof Map<?, ?> e) {
            e.forEach((k, v) -> {
                Enchantment ench = Registry.ENCHANTMENT.get(NamespacedKey.fromString((String) k));
                if (ench != null) m.enchants.put(ench, (Integer) v);
            });
        }
        if (map.get("data") instanceof Map<?, ?> d) m.data.values.putAll((Map<String, Object>) d);
        m.readExtra(map);
        return m;
    }

    void readExtra(Map<?, ?> map) {
    }
}
