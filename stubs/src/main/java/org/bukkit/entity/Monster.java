// Stand-in for Bukkit's Monster: a hostile mob.
package org.bukkit.entity;

public interface Monster extends LivingEntity {
}
