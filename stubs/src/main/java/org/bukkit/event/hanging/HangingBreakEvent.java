// Stand-in for Bukkit's HangingBreakEvent: an item frame or painting comes off.
package org.bukkit.event.hanging;

import org.bukkit.entity.Hanging;
import org.bukkit.event.Cancellable;

public class HangingBreakEvent extends HangingEvent implements Cancellable {
    private boolean cancel;

    /**
     * Unlike Bukkit, no removal cause is kept.
     */
    public HangingBreakEvent(Hanging hanging) {
        super(hanging);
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
