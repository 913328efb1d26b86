/*
 * Runs player-to-player teleport requests: /tpa asks to travel to another player, /tpahere asks
 * that player to come to the sender, and "/tpa accept", TpaResponseCommand and onQuit settle or
 * drop them. Each request lives in three maps keyed by the receiving player's UUID, so every path
 * that ends a request must clear all three, as clearRequest and onQuit do. onCommand stores the
 * request, sends a clickable accept/deny line and schedules an expiry guarded by a per-request
 * token. Acceptance passes the traveller to teleportPlayerWithCountdown, which teleports at once
 * or through the plugin's warmups.
 */
package de.pririlor.muteessentials.commands;

import de.pririlor.muteessentials.MuteEssentials;
import de.pririlor.muteessentials.utils.Labels;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

public class TeleportCommand implements CommandExecutor, TabCompleter, Listener {
    private final MuteEssentials plugin;
    /**
     * Key is the player who must answer and value the player who asked, so a player can hold at
     * most one incoming request at a time.
     */
    private final Map<UUID, UUID> teleportRequests = new HashMap<>();
    /**
     * Same key as teleportRequests; true means the request came from /tpahere and the receiving
     * player is the one who travels.
     */
    private final Map<UUID, Boolean> hereRequests = new HashMap<>();
    // Lets the expiry task tell whether the request it was scheduled for is still the current one
    private final Map<UUID, Integer> requestTokens = new HashMap<>();
    /**
     * Only ever incremented, so each request made while the plugin runs gets a distinct token.
     */
    private int tokenCounter = 0;

    /**
     * Hands out the live map, not a copy; TpaResponseCommand reads it to deny requests, so changes
     * through it are seen here.
     */
    public Map<UUID, UUID> getTeleportRequests() {
        return teleportRequests;
    }

    public boolean hasPendingTeleport(UUID uuid) {
        return plugin.getWarmups().hasPending(uuid);
    }

    public TeleportCommand(MuteEssentials plugin) {
        this.plugin = plugin;
    }

    public String tpaPermission() {
        return plugin.getConfig().getString("TPA.Permission", "muteessentials.tpa");
    }

    private String getMessage(String key) {
        return plugin.getMessages().getWithPrefix(key);
    }

    private String getMessage(String key, Player player) {
        return plugin.getMessages().getWithPrefix(key, player);
    }

    private String getRaw(String key, Player player) {
        return plugin.getMessages().get(key, player);
    }

    private String translate(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // First drops any request waiting for the leaving player, then any request that player
        // sent to someone else.
        UUID uuid = event.getPlayer().getUniqueId();
        teleportRequests.remove(uuid);
        hereRequests.remove(uuid);
        requestTokens.remove(uuid);

        // Iterates over a copy because entries are removed from teleportRequests inside the loop,
        // which would break iteration over the live map.
        for (Map.Entry<UUID, UUID> entry : new HashMap<>(teleportRequests).entrySet()) {
            if (uuid.equals(entry.getValue())) {
                teleportRequests.remove(entry.getKey());
                hereRequests.remove(entry.getKey());
                requestTokens.remove(entry.getKey());
            }
        }
        // Also stops a countdown teleport the leaving player may be in.
        plugin.getWarmups().cancel(uuid);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(getMessage("TPA.OnlyPlayers"));
            return true;
        }

        if (!player.hasPermission(tpaPermission())) {
            player.sendMessage(plugin.getMessages().getWithPrefix("General.NoPermission", player));
            return true;
        }

        // "tpahere" reverses the direction; any other label routed here acts as a plain /tpa.
        final boolean here = Labels.plain(label).equals("tpahere");
        if (args.length != 1) {
            player.sendMessage(getMessage(here ? "TPA.UsageHere" : "TPA.Usage", player));
            return true;
        }

        // "accept" is checked before name lookup, so the word wins over a player of that name;
        // /tpahere never treats it as a subcommand.
        if (!here && args[0].equalsIgnoreCase("accept")) {
            handleAccept(player);
            return true;
        }

        Player target = plugin.resolvePlayer(args[0]);
        if (target == null) {
            player.sendMessage(getMessage("TPA.PlayerNotFound", player));
            return true;
        }
        if (target == player) {
            player.sendMessage(getMessage("TPA.NoSelfRequest", player));
            return true;
        }

        if (!plugin.acceptsTeleportRequests(target) && !player.hasPermission("muteessentials.tptoggle.bypass")) {
            player.sendMessage(getMessage("TPA.TargetDisabled", player)
                    .replace("%PLAYER%", plugin.nameFor(player, target)));
            return true;
        }

        // Only one request per receiver: a second sender, or the same sender again, is refused
        // until the first is answered, denied or expires.
        UUID existingForTarget = teleportRequests.get(target.getUniqueId());
        if (existingForTarget != null) {
            player.sendMessage(getMessage("TPA.PendingRequest", player));
            return true;
        }

        teleportRequests.put(target.getUniqueId(), player.getUniqueId());
        hereRequests.put(target.getUniqueId(), here);

        // Example: a request gets token 4, is denied, and a new one to the same player gets token
        // 5; the first request's expiry task then sees 5, not 4, and leaves the new request alone.
        final int token = ++tokenCounter;
        requestTokens.put(target.getUniqueId(), token);

        // The prefixed request text gets the accept and deny buttons appended; clicking them runs
        // /tpaccept or /tpadeny as the receiving player.
        TextComponent acceptMessage = new TextComponent(getMessage(here ? "TPA.RequestReceivedHere" : "TPA.RequestReceived", target)
                .replace("%PLAYER%", plugin.nameFor(target, player)));

        TextComponent acceptButton = new TextComponent(translate(getRaw("TPA.AcceptButton", target)));
        acceptButton.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/tpaccept"));
        acceptButton.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Text(translate(getRaw("TPA.AcceptHover", target)))));

        TextComponent denyButton = new TextComponent(translate(getRaw("TPA.DenyButton", target)));
        denyButton.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/tpadeny"));
        denyButton.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Text(translate(getRaw("TPA.DenyHover", target)))));

        acceptMessage.addExtra(acceptButton);
        acceptMessage.addExtra(denyButton);
        target.spigot().sendMessage(acceptMessage);

        player.sendMessage(getMessage("TPA.RequestSent", player).replace("%PLAYER%", plugin.nameFor(player, target)));

        // Fires after 1200 ticks, one minute at the normal 20 ticks per second.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            Integer current = requestTokens.get(target.getUniqueId());
            // remove(key, value) only succeeds while the same requester is still mapped, so a
            // request already accepted or replaced is not expired and no stale message is sent.
            if (current != null && current.intValue() == token
                    && teleportRequests.remove(target.getUniqueId(), player.getUniqueId())) {
                requestTokens.remove(target.getUniqueId());
                hereRequests.remove(target.getUniqueId());
                player.sendMessage(getMessage("TPA.RequestExpired", player)
                        .replace("%PLAYER%", plugin.nameFor(player, target)));
            }
        }, 1200);

        return true;
    }

    public void handleAccept(Player player) {
        UUID requesterUUID = teleportRequests.get(player.getUniqueId());
        if (requesterUUID == null) {
            player.sendMessage(getMessage("TPA.NoRequests", player));
            return;
        }

        // The requester may have left; the request is then discarded so it cannot block new ones.
        Player requester = Bukkit.getPlayer(requesterUUID);
        if (requester == null) {
            player.sendMessage(getMessage("TPA.PlayerNotFound", player));
            clearRequest(player.getUniqueId());
            return;
        }

        // Read before clearRequest removes it; a missing entry counts as a plain /tpa.
        boolean here = Boolean.TRUE.equals(hereRequests.get(player.getUniqueId()));
        clearRequest(player.getUniqueId());

        player.sendMessage(getMessage("TPA.Accepted", player).replace("%PLAYER%", plugin.nameFor(player, requester)));
        requester.sendMessage(getMessage("TPA.AcceptedByTarget", requester).replace("%PLAYER%", plugin.nameFor(requester, player)));

        if (here) {
            // /tpahere: the target travels to the requester
            teleportPlayerWithCountdown(player, requester);
        } else {
            teleportPlayerWithCountdown(requester, player);
        }
    }

    public void clearRequest(UUID target) {
        teleportRequests.remove(target);
        hereRequests.remove(target);
        requestTokens.remove(target);
    }

    public void teleportPlayerWithCountdown(Player traveller, Player target) {
        // Seconds are passed to the plugin's warmups as configured; zero or a negative value skips
        // the countdown.
        int countdown = plugin.getConfig().getInt("TPA.TeleportCountdown", 3);
        if (countdown <= 0) {
            traveller.teleport(target.getLocation());
            traveller.sendMessage(getMessage("TPA.TeleportSuccess", traveller).replace("%PLAYER%", plugin.nameFor(traveller, target)));
            traveller.playSound(traveller.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 1.0f, 1.0f);
            return;
        }

        traveller.sendMessage(getMessage("TPA.TeleportStarting", traveller));
        // The first callback runs when the countdown completes and the second when it is
        // cancelled; the destination is read only at completion, so the traveller lands where the
        // target is then.
        plugin.getWarmups().start(traveller, countdown, () -> {
            // If the target went offline during the countdown, nothing happens and no message is
            // sent.
            if (!target.isOnline()) return;
            traveller.teleport(target.getLocation());
            traveller.sendMessage(getMessage("TPA.TeleportSuccess", traveller).replace("%PLAYER%", plugin.nameFor(traveller, target)));
        }, () -> traveller.sendMessage(getMessage("TPA.TeleportCancelled", traveller)));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        if (args.length == 1) {
            // Matching is a case-insensitive prefix test on plain display names; an empty argument
            // lists "accept" and every online player.
            String partial = args[0].toLowerCase();
            if ("accept".startsWith(partial)) {
                completions.add("accept");
            }
            for (Player online : Bukkit.getOnlinePlayers()) {
                String name = plugin.plainDisplayNameOf(online);
                if (name.toLowerCase().startsWith(partial)) {
                    completions.add(name);
                }
            }
        }
        return completions;
    }
}
