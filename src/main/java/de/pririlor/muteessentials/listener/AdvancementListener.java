/*
 * Rewrites advancement announcements per player: a vanished player's announcement is dropped, and
 * for a player with a nickname the first literal occurrence of their real name in the message is
 * swapped for the nickname, built from its section-sign colour codes.
 */
package de.pririlor.muteessentials.listener;

import de.pririlor.muteessentials.MuteEssentials;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;

public class AdvancementListener implements Listener {

    private final MuteEssentials plugin;

    public AdvancementListener(MuteEssentials plugin) { this.plugin = plugin; }

    @EventHandler
    public void onAdvancementDone(PlayerAdvancementDoneEvent event) {
        Player player = event.getPlayer();
        if (plugin.isVanished(player.getUniqueId())) {
            // Setting the message to null stops the announcement from being broadcast at all.
            event.message(null);
            return;
        }
        String nick = plugin.getNickname(player);
        if (nick == null) return;
        try {
            Component message = event.message();
            if (message == null) return;
            Component nickComp = LegacyComponentSerializer.legacySection().deserialize(nick);
            // Only the first match is replaced; if building or replacing fails, the catch below
            // leaves the original message in place.
            event.message(message.replaceText(builder -> builder
                    .matchLiteral(player.getName())
                    .once()
                    .replacement(nickComp)
            ));
        } catch (Throwable ignored) {}
    }
}
