// Stand-in for Bukkit's BlockPlaceEvent: a player places a block; the block already shows the new type.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class BlockPlaceEvent extends BlockEvent implements Cancellable {
    private boolean cancel;
    private final BlockState replacedState;
    private final Player player;

    /**
     * Unlike Bukkit, there is no block placed against, item in hand or canBuild flag.
     */
    public BlockPlaceEvent(Block placedBlock, BlockState replacedState, Player player) {
        super(placedBlock);
        this.replacedState = replacedState;
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }

    public Block getBlockPlaced() {
        return getBlock();
    }

    public BlockState getBlockReplacedState() {
        return replacedState;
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
