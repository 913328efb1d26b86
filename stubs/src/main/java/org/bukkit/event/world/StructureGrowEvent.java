// Stand-in for Bukkit's StructureGrowEvent: a tree or huge mushroom grows; the states its blocks will take.
package org.bukkit.event.world;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/**
 * Unlike Bukkit, a plain flag with no allow/deny result behind it.
 */
public class StructureGrowEvent extends WorldEvent implements Cancellable {
    private boolean cancel;
    private final Player player;
    private final List<BlockState> blocks;

    public StructureGrowEvent(Location location, Player player, List<BlockState> blocks) {
        // Only the world is kept from the location; Bukkit's event also gives the location, the
        // species and whether bone meal was used.
        super(location.getWorld());
        this.player = player;
        this.blocks = blocks;
    }

    /** Who used bone meal on it; null if it grew by itself. */
    public Player getPlayer() {
        return player;
    }

    public List<BlockState> getBlocks() {
        return blocks;
    }

    @Override
    public boolean isCancelled() {
        return cancel;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancel = cancel;
    }
}
