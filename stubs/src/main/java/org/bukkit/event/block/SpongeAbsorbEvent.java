// Stand-in for Bukkit's SpongeAbsorbEvent: a sponge soaks up water; the states the wet blocks will take.
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.event.Cancellable;

public class SpongeAbsorbEvent extends BlockEvent implements Cancellable {
    private boolean cancel;
    private final List<BlockState> blocks;

    public SpongeAbsorbEvent(Block block, List<BlockState> blocks) {
        super(block);
        this.blocks = blocks;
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
