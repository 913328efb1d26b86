// Stand-in for Bukkit's Enchantment: one of the server's enchantments, found through Registry.ENCHANTMENT.
package org.bukkit.enchantments;

import org.bukkit.Keyed;

public abstract class Enchantment implements Keyed {
}
