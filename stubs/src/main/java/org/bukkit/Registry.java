// Stand-in for Bukkit's Registry: the server's keyed things by key; here its enchantments.
package org.bukkit;

import org.bukkit.enchantments.Enchantment;

public interface Registry<T extends Keyed> {
    Registry<Enchantment> ENCHANTMENT = standin.StandinEnchantment.REGISTRY;
    Registry<Art> ART = key -> java.util.Arrays.stream(Art.values()).filter(a -> a.getKey().equals(key)).findFirst().orElse(null);

    T get(NamespacedKey key);
}
