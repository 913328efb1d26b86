// Stand-in for Bukkit's SignChangeEvent: a player writes on a sign; the block still has the old text.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class SignChangeEvent extends BlockEvent implements Cancellable {
    private boolean cancel;
    private final Player player;

    /**
     * Unlike Bukkit, the event carries no sign lines, so listeners cannot read or change the text.
     */
    public SignChangeEvent(Block block, Player player) {
        super(block);
        this.player = player;
    }

    public Player getPlayer() {
        return player;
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
