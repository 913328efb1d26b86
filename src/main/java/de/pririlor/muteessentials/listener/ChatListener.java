/*
 * Filters player chat and commands. Chat passes through a fixed chain: a pending team-GUI input or
 * a staff-chat toggle swallows the message first, then an active mute blocks it, and only messages
 * that get through have colour codes converted and the prefix format applied. Commands are checked
 * against a fixed block list for non-admins and, when enabled, rejected if no registered command
 * matches the name.
 */
package de.pririlor.muteessentials.listener;

import de.pririlor.muteessentials.MuteEssentials;
import de.pririlor.muteessentials.commands.StaffChatCommand;
import de.pririlor.muteessentials.utils.MessageManager;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

public class ChatListener implements Listener {

    private final MuteEssentials plugin;

    public ChatListener(MuteEssentials plugin) {
        this.plugin = plugin;
    }

    // ─── Chat ─────────────────────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        String uuid = player.getUniqueId().toString();
        FileConfiguration config = plugin.getConfig();
        FileConfiguration data = plugin.getDataManager().getData();
        MessageManager messages = plugin.getMessages();

        // TeamGUI chat interception
        if (plugin.getTeamGUI().handleChat(player, event.getMessage())) {
            // The team GUI consumed the text as input, so it is neither broadcast nor checked
            // further.
            event.setCancelled(true);
            return;
        }

        // Staff-Chat: intercept and redirect on the main thread
        if (plugin.getStaffChatToggled().contains(player.getUniqueId())) {
            // Cancelled here on the async thread so the text never reaches public chat; only the
            // staff message is sent.
            event.setCancelled(true);
            Bukkit.getScheduler().runTask(plugin, () ->
                    StaffChatCommand.sendStaffMessage(player, event.getMessage()));
            return;
        }

        // Mute check, read under the data lock because this handler is async and the main thread
        // writes the same data
        synchronized (plugin.getDataManager().lock()) {
            if (config.getBoolean("MuteSystem.Enabled", true) && data.isSet("MutedPlayers." + uuid)) {
                // A value of -1 marks a permanent mute; a missing time reads as 0, which is
                // already in the past and so counts as expired.
                long unmuteTime = data.getLong("MutedPlayers." + uuid + ".unmuteTime");
                if (unmuteTime == -1L || System.currentTimeMillis() < unmuteTime) {
                    String reason = data.getString("MutedPlayers." + uuid + ".reason",
                            messages.get("General.UnknownReason", player));
                    // Time left is computed from the same expiry, e.g. 65,000 ms remaining shows
                    // as "1m 5s".
                    String remaining = unmuteTime == -1L ? messages.get("General.Permanent", player)
                            : formatRemaining(unmuteTime - System.currentTimeMillis());
                    String message = messages.getWithPrefix("MuteSystem.ChatBlocked", player)
                            .replace("%REASON%", reason)
                            .replace("%REMAINING%", remaining);
                    player.sendMessage(message);
                    event.setCancelled(true);
                    return;
                } else {
                    // An expired mute does not block this message; the entry is deleted on the
                    // main thread under the same lock and the file is saved afterwards, outside
                    // it.
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        synchronized (plugin.getDataManager().lock()) {
                            plugin.getDataManager().getData().set("MutedPlayers." + uuid, null);
                        }
                        plugin.getDataManager().save();
                    });
                }
            }
        }

        // Color codes in chat
        if (player.hasPermission("muteessentials.colors.use")) {
            // Every ampersand becomes a section sign, not only ones followed by a valid code.
            event.setMessage(event.getMessage().replace("&", "§"));
        }

        // Prefix in chat format
        if (config.getBoolean("PrefixSystem.Enabled", true)) {
            // The whole format is replaced, so any format set by lower-priority listeners is
            // discarded.
            event.setFormat(plugin.getPrefixManager().formatChatMessage(player));
        }
    }

    // ─── Block Commands ───────────────────────────────────────────────────────

    private static final Set<String> BLOCKED_COMMANDS = Set.of(
            "version", "ver", "about", "icanhasbukkit", "plugins", "pl",
            "bukkit:version", "bukkit:ver", "bukkit:about", "bukkit:icanhasbukkit",
            "bukkit:plugins", "bukkit:pl", "minecraft:version"
    );

    /**
     * Runs late and ignores commands already cancelled by other listeners.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        // Only the first token matters: "/Bukkit:PL extra" gives "/Bukkit:PL", then "bukkit:pl"
        // once the slash is removed and the text lowercased.
        String cmdWithSlash = event.getMessage().split(" ")[0];
        // A bare "/" leaves nothing to look up and is let through.
        if (cmdWithSlash.length() < 2) return;
        String cmd = cmdWithSlash.substring(1).toLowerCase();

        // Always blocked for non-admins
        if (BLOCKED_COMMANDS.contains(cmd) && !player.hasPermission("muteessentials.admin")) {
            // The blocked list applies even when unknown-command blocking is turned off, because
            // it is checked before that setting.
            event.setCancelled(true);
            player.sendMessage(plugin.getMessages().getWithPrefix("General.UnknownCommand", player));
            return;
        }

        if (!plugin.getConfig().getBoolean("General.BlockUnknownCommands", true)) return;

        // Strip plugin namespace (worldedit:cmd → cmd) and check if command exists
        String check = cmd.contains(":") ? cmd.substring(cmd.indexOf(":") + 1) : cmd;
        // Lookup uses the part after the first colon, so "/foo:bar" is accepted whenever a command
        // named "bar" is registered, whatever its namespace.
        if (Bukkit.getCommandMap().getCommand(check) == null) {
            event.setCancelled(true);
            player.sendMessage(plugin.getMessages().getWithPrefix("General.UnknownCommand", player));
        }
    }

    // ─── Utils ────────────────────────────────────────────────────────────────

    private String formatRemaining(long millis) {
        // Example: 90,061,000 ms is 90,061 s, giving 1 day, 1 hour, 1 minute and 1 second,
        // formatted as "1d 1h 1m"; smaller units are dropped once a larger one is present.
        long sec  = millis / 1000;
        long d    = TimeUnit.SECONDS.toDays(sec);
        long h    = TimeUnit.SECONDS.toHours(sec) % 24;
        long m    = TimeUnit.SECONDS.toMinutes(sec) % 60;
        long s    = sec % 60;

        if (d > 0) return String.format("%dd %dh %dm", d, h, m);
        if (h > 0) return String.format("%dh %dm", h, m);
        if (m > 0) return String.format("%dm %ds", m, s);
        return s + "s";
    }
}
