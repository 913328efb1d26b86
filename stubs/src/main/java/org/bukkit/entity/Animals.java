// Stand-in for Bukkit's Animals: a farm animal.
package org.bukkit.entity;

public interface Animals extends LivingEntity {
}
