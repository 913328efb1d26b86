// Stand-in for Bukkit's BlockFertilizeEvent: bone meal makes blocks grow; the states they will take.
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class BlockFertilizeEvent extends BlockEvent implements Cancellable {
    private boolean cancel;
    private final Player player;
    private final List<BlockState> blocks;

    public BlockFertilizeEvent(Block block, Player player, List<BlockState> blocks) {
        super(block);
        this.player = player;
        this.blocks = blocks;
    }

    /** Who used the bone meal; null for a dispenser. */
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
