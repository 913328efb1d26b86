// Stand-in for Bukkit's PlayerDeathEvent: a player died; the drops and the broadcast death message.
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Bukkit's PlayerDeathEvent extends EntityDeathEvent and lets listeners change the death message;
 * here it is fixed.
 */
public class PlayerDeathEvent extends EntityEvent {
    private final List<ItemStack> drops;
    private final String deathMessage;

    public PlayerDeathEvent(Player player, List<ItemStack> drops, String deathMessage) {
        super(player);
        this.drops = drops;
        this.deathMessage = deathMessage;
    }

    @Override
    public Player getEntity() {
        return (Player) entity;
    }

    public List<ItemStack> getDrops() {
        return drops;
    }

    public String getDeathMessage() {
        return deathMessage;
    }
}
