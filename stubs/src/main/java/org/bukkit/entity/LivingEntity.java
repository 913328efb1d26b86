// Stand-in for Bukkit's LivingEntity: an entity with health.
package org.bukkit.entity;

import org.bukkit.attribute.Attributable;
import org.bukkit.block.Block;
import org.bukkit.projectiles.ProjectileSource;

public interface LivingEntity extends Entity, Attributable, ProjectileSource {
    double getHealth();

    void setHealth(double health);

    void setFireTicks(int ticks);

    /** The first block (not air or fluid) along the line of sight, within the distance; null if none. */
    Block getTargetBlockExact(int maxDistance);
}
