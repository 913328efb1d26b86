// Stand-in for Bukkit's PlayerBucketEvent: a player uses a bucket on a block.
package org.bukkit.event.player;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public abstract class PlayerBucketEvent extends PlayerEvent implements Cancellable {
    private boolean cancel;
    private final Block block;
    private final Material bucket;

    protected PlayerBucketEvent(Player who, Block block, Material bucket) {
        super(who);
        this.block = block;
        this.bucket = bucket;
    }

    /** The block the fluid goes into or comes from. */
    public Block getBlock() {
        return block;
    }

    /** The bucket item used. */
    public Material getBucket() {
        return bucket;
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
