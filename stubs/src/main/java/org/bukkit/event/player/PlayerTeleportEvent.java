// Stand-in for Bukkit's PlayerTeleportEvent: a player is teleported, for a cause; cancelling stops it.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class PlayerTeleportEvent extends PlayerMoveEvent {
    private final TeleportCause cause;

    public PlayerTeleportEvent(Player player, Location from, Location to, TeleportCause cause) {
        super(player, from, to);
        this.cause = cause;
    }

    public TeleportCause getCause() {
        return cause;
    }

    public enum TeleportCause {
        /**
         * Only three causes here; Bukkit's TeleportCause has many more, such as portal travel.
         */
        ENDER_PEARL, COMMAND, PLUGIN
    }
}
