// Stand-in for Bukkit's HangingPlaceEvent: an item frame or painting is hung up.
package org.bukkit.event.hanging;

import org.bukkit.entity.Hanging;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class HangingPlaceEvent extends HangingEvent implements Cancellable {
    private boolean cancel;
    private final Player player;

    public HangingPlaceEvent(Hanging hanging, Player player) {
        super(hanging);
        this.player = player;
    }

    /** Who hung it up; null if no player did. */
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
