// Stand-in for Bukkit's HumanEntity: a player-shaped entity with inventories.
package org.bukkit.entity;

public interface HumanEntity extends LivingEntity {
    String getName();
}
