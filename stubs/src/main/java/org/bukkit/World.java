// Stand-in for Bukkit's World: one of the server's worlds.
package org.bukkit;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public interface World {
    String getName();

    int getMinHeight();

    int getMaxHeight();

    int getHighestBlockYAt(int x, int z);

    Block getBlockAt(int x, int y, int z);

    Block getBlockAt(Location location);

    CompletableFuture<Chunk> getChunkAtAsync(int x, int z);

    Item dropItemNaturally(Location location, ItemStack item);

    <T extends Entity> T spawn(Location location, Class<T> clazz);

    Collection<Entity> getNearbyEntities(Location location, double x, double y, double z);

    WorldBorder getWorldBorder();

    long getTime();

    void setTime(long time);

    boolean hasStorm();

    void setStorm(boolean storm);

    boolean isThundering();

    void setThundering(boolean thundering);

    int getWeatherDuration();

    void setWeatherDuration(int duration);

    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ,
            double extra);
}
