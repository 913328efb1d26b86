// Stand-in for Bukkit's Projectile: something shot or thrown (arrow, fireball...).
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

public interface Projectile extends Entity {
    ProjectileSource getShooter();
}
