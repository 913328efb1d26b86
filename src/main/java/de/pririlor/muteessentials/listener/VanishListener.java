/*
 * When a player joins, pairs them with every other online player in both directions and hides
 * whichever one the other may not see. Players who may see each other are left untouched, so
 * visibility set elsewhere is not undone.
 */
package de.pririlor.muteessentials.listener;

import de.pririlor.muteessentials.MuteEssentials;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Keeps vanished players hidden across joins. VanishCommand hides a player only from those online
 * at the time; this hides them from everyone who joins later, and hides a player who rejoins while
 * still vanished. The see-permission rule is {@link MuteEssentials#maySee}.
 */
public class VanishListener implements Listener {

    private final MuteEssentials plugin;

    public VanishListener(MuteEssentials plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player joined = event.getPlayer();
        for (Player online : Bukkit.getOnlinePlayers()) {
            // The newcomer is in the online list and is not checked against themselves.
            if (online.equals(joined)) continue;
            // Vanished players already online, from the newcomer.
            if (!plugin.maySee(joined, online)) {
                joined.hidePlayer(plugin, online);
            }
            // The newcomer, if still vanished, from those who may not see them.
            if (!plugin.maySee(online, joined)) {
                online.hidePlayer(plugin, joined);
            }
        }
    }
}
