// Stand-in for Bukkit's ProjectileSource: whatever can shoot a projectile (a living entity, a dispenser).
package org.bukkit.projectiles;

public interface ProjectileSource {
}
