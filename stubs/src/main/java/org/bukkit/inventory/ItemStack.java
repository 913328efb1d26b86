// Stand-in for Bukkit's ItemStack: an amount of one material with optional meta; it goes
// through Bukkit's object streams as plain java.io serialization.
package org.bukkit.inventory;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;
import standin.StandinItemMeta;

/**
 * Bukkit's own ItemStack is ConfigurationSerializable rather than java.io.Serializable, and
 * Bukkit's object stream swaps it for its serialized map; this stub relies on plain java.io
 * serialization instead.
 */
public class ItemStack implements Cloneable, Serializable {
    private static final long serialVersionUID = 1L;
    private Material type;
    private int amount;
    /** Kept as plain data in the stream (see writeObject), so only JDK and org.bukkit classes are in it. */
    private transient StandinItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    /** 1 for tools, armour, beds, boats, carts, filled buckets and the like; 16 for pearls, snowballs, eggs, signs, banners; else 64. */
    public int getMaxStackSize() {
        // Bukkit takes the stack size from the material itself. This stub guesses it from the name
        // and durability: DIAMOND_SWORD matches the first pattern and gives 1, OAK_SIGN gives 16,
        // and any material the patterns miss gives 64.
        String n = type.name();
        if (type.getMaxDurability() > 0 || n.matches(".*_(HELMET|CHESTPLATE|LEGGINGS|BOOTS|SWORD|PICKAXE|AXE|SHOVEL|HOE|BED|BOAT|BUCKET)")
                || n.endsWith("MINECART") || n.endsWith("SHULKER_BOX") || n.matches("POTION|SPLASH_POTION|LINGERING_POTION|ENCHANTED_BOOK"
                + "|TOTEM_OF_UNDYING|SADDLE|TRIDENT|ELYTRA|WRITABLE_BOOK|MUSIC_DISC_.*")) return 1;
        if (n.matches("ENDER_PEARL|SNOWBALL|EGG|BUCKET|ARMOR_STAND|HONEY_BOTTLE|.*_SIGN|.*_BANNER")) return 16;
        return 64;
    }

    public boolean hasItemMeta() {
        return meta != null && !meta.isEmpty();
    }

    /** A copy of this item's meta (null for air); changes reach the item through setItemMeta. */
    public ItemMeta getItemMeta() {
        return meta != null ? meta.clone() : StandinItemMeta.forType(type);
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        if (itemMeta == null) {
            meta = null;
            return true;
        }
        StandinItemMeta applied = ((StandinItemMeta) itemMeta).convert(type);
        if (applied == null) return false;
        meta = applied == itemMeta ? applied.clone() : applied;
        return true;
    }

    public void addUnsafeEnchantment(Enchantment enchantment, int level) {
        StandinItemMeta m = meta != null ? meta : StandinItemMeta.forType(type);
        if (m == null) throw new IllegalArgumentException("Cannot enchant " + type);
        m.enchants.put(enchantment, level);
        meta = m;
    }

    /** Same material and meta; the amount may differ. */
    public boolean isSimilar(ItemStack other) {
        if (other == null) return false;
        if (other == this) return true;
        return type == other.type && Objects.equals(meta == null || meta.isEmpty() ? null : meta,
                other.meta == null || other.meta.isEmpty() ? null : other.meta);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack other && other.amount == amount && isSimilar(other);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, hasItemMeta() ? meta : null);
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            if (meta != null) copy.meta = meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + (hasItemMeta() ? ", " + meta : "") + "}";
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(meta == null ? null : meta.toMap());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        Object data = in.readObject();
        if (data instanceof Map<?, ?> map) meta = StandinItemMeta.fromMap(type, map);
    }
}
