/*
 * Implements a group of player utility commands in one executor that also completes tab input and
 * listens to game events. onCommand dispatches on the lowercased label to one private handler per
 * command. Each handler checks permissions, resolves a target player and replies with message keys
 * taken from the plugin's messages. The only state held here is backLocations: the teleport and
 * death listeners write it, /back reads and swaps it, and quitting clears it. Nick changes are
 * validated and stored through plugin helpers, and refreshDisplay then pushes them to the tab
 * list, scoreboard and overhead display.
 */
package de.pririlor.muteessentials.commands;

import de.pririlor.muteessentials.MuteEssentials;
import de.pririlor.muteessentials.utils.Labels;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Bundles a range of essential commands: /heal, /feed, /repair, /fly, /speed,
 * /back, /invsee, /enderchest, /nick, /clearchat, /seen and /playtime.
 */
public class BasicCommands implements CommandExecutor, TabCompleter, Listener {

    private final MuteEssentials plugin;
    /**
     * Keeps one entry per player UUID. Each qualifying teleport or death overwrites it, so only
     * the latest position survives. onQuit removes it, so it never outlasts a session.
     */
    private final Map<UUID, Location> backLocations = new HashMap<>();

    public BasicCommands(MuteEssentials plugin) {
        this.plugin = plugin;
    }

    private String msg(String key) {
        return plugin.getMessages().getWithPrefix(key);
    }

    /**
     * Passes the sender on as a Player when it is one, and null for the console or other senders.
     */
    private String msg(String key, CommandSender to) {
        return plugin.getMessages().getWithPrefix(key, to instanceof Player p ? p : null);
    }

    private String raw(String key) {
        return plugin.getMessages().get(key);
    }

    private String raw(String key, CommandSender to) {
        return plugin.getMessages().get(key, to instanceof Player p ? p : null);
    }

    /**
     * Every path returns true, so Bukkit never prints the command's usage text. An unknown label
     * reaches default and does nothing. The ec/enderchest and clearchat/cc aliases share a
     * handler. The label goes through Labels.plain and is then lowercased, so matching ignores
     * case.
     */
    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        label = Labels.plain(label);
        switch (label.toLowerCase()) {
            case "heal":        return heal(sender, args);
            case "feed":        return feed(sender, args);
            case "repair":      return repair(sender);
            case "fly":         return fly(sender, args);
            case "speed":       return speed(sender, args);
            case "back":        return back(sender);
            case "invsee":      return invsee(sender, args);
            case "ec":
            case "enderchest":  return enderchest(sender, args);
            case "nick":        return nick(sender, args);
            case "unnick":      return unnick(sender);
            case "clearchat":
            case "cc":          return clearChat(sender);
            case "seen":        return seen(sender, args);
            case "playtime":    return playtime(sender, args);
            default:            return true;
        }
    }

    // ---------------------------------------------------------------- Helper

    /** Resolves the target player for /heal, /feed and /fly. */
    private Player resolveTarget(CommandSender sender, String[] args, String permOther) {
        // With an argument, the other-permission is required even when the named player is the
        // sender.
        if (args.length >= 1) {
            if (!sender.hasPermission(permOther)) {
                sender.sendMessage(msg("General.NoPermission", sender));
                return null;
            }
            Player t = Bukkit.getPlayerExact(args[0]);
            // On a miss the null falls through to the return after the message, so callers only
            // have to stop on null.
            if (t == null) {
                sender.sendMessage(msg("General.PlayerNotFound", sender));
            }
            return t;
        }
        // Without an argument, a player targets themselves, while the console must name a target.
        if (sender instanceof Player p) {
            return p;
        }
        sender.sendMessage(msg("General.OnlyPlayers", sender));
        return null;
    }

    // ------------------------------------------------------------------ Commands

    private boolean heal(CommandSender sender, String[] args) {
        if (!sender.hasPermission("muteessentials.heal")) {
            sender.sendMessage(msg("General.NoPermission", sender));
            return true;
        }
        // The base permission is checked first, so healing someone else needs both heal and
        // heal.other.
        Player t = resolveTarget(sender, args, "muteessentials.heal.other");
        if (t == null) return true;
        double max = 20.0;
        // If the attribute lookup fails in any way, such as a missing constant at runtime or a
        // null attribute, the Throwable catch keeps the default of 20.0.
        try {
            max = t.getAttribute(org.bukkit.attribute.Attribute.MAX_HEALTH).getValue();
        } catch (Throwable ignored) {}
        // Sets health to the maximum, fills food and saturation to 20, and clears burning by
        // setting fire ticks to 0.
        t.setHealth(max);
        t.setFoodLevel(20);
        t.setSaturation(20f);
        t.setFireTicks(0);
        sender.sendMessage(msg("Heal.Healed", sender).replace("%PLAYER%", t.getName()));
        // This is a reference comparison, so healing yourself sends only one message.
        if (sender != t) {
            t.sendMessage(msg("Heal.HealedByOther", t).replace("%PLAYER%", sender.getName()));
        }
        return true;
    }

    private boolean feed(CommandSender sender, String[] args) {
        if (!sender.hasPermission("muteessentials.feed")) {
            sender.sendMessage(msg("General.NoPermission", sender));
            return true;
        }
        // Follows the same target rules as heal, but only restores food and saturation.
        Player t = resolveTarget(sender, args, "muteessentials.feed.other");
        if (t == null) return true;
        t.setFoodLevel(20);
        t.setSaturation(20f);
        sender.sendMessage(msg("Feed.Fed", sender).replace("%PLAYER%", t.getName()));
        if (sender != t) {
            t.sendMessage(msg("Feed.FedByOther", t).replace("%PLAYER%", sender.getName()));
        }
        return true;
    }

    private boolean repair(CommandSender sender) {
        if (!(sender instanceof Player p)) {
            sender.sendMessage(msg("General.OnlyPlayers", sender));
            return true;
        }
        if (!p.hasPermission("muteessentials.repair")) {
            p.sendMessage(msg("General.NoPermission", p));
            return true;
        }
        // Only the main-hand item is repaired.
        ItemStack item = p.getInventory().getItemInMainHand();
        if (item.getType().isAir()) {
            p.sendMessage(msg("Repair.NoItem", p));
            return true;
        }
        ItemMeta meta = item.getItemMeta();
        // Both conditions must hold. An item whose meta is Damageable but whose type has no
        // durability is reported as not repairable.
        if (meta instanceof Damageable d && item.getType().getMaxDurability() > 0) {
            d.setDamage(0);
            // getItemMeta returns a copy, so the changed meta must be written back or the repair
            // is lost.
            item.setItemMeta(d);
            p.sendMessage(msg("Repair.Repaired", p));
        } else {
            p.sendMessage(msg("Repair.NotRepairable", p));
        }
        return true;
    }

    private boolean fly(CommandSender sender, String[] args) {
        if (!sender.hasPermission("muteessentials.fly")) {
            sender.sendMessage(msg("General.NoPermission", sender));
            return true;
        }
        Player t = resolveTarget(sender, args, "muteessentials.fly.other");
        if (t == null) return true;
        // Toggles based on allowFlight rather than whether the player is currently flying.
        // setFlying then lifts the player straight into flight, or drops them out of it.
        boolean newState = !t.getAllowFlight();
        t.setAllowFlight(newState);
        t.setFlying(newState);
        String key = newState ? "Fly.Enabled" : "Fly.Disabled";
        sender.sendMessage(msg(key).replace("%PLAYER%", t.getName()));
        if (sender != t) {
            // Appends Self to the key, so the target is sent Fly.EnabledSelf or Fly.DisabledSelf.
            t.sendMessage(msg(key + "Self"));
        }
        return true;
    }

    private boolean speed(CommandSender sender, String[] args) {
        if (!sender.hasPermission("muteessentials.speed")) {
            sender.sendMessage(msg("General.NoPermission", sender));
            return true;
        }
        if (args.length < 1) {
            sender.sendMessage(msg("Speed.Usage", sender));
            return true;
        }
        int value;
        try {
            value = Integer.parseInt(args[0]);
        } catch (NumberFormatException e) {
            sender.sendMessage(msg("Speed.Usage", sender));
            return true;
        }
        // Input outside 1..10 is rejected before any target lookup.
        if (value < 1 || value > 10) {
            sender.sendMessage(msg("Speed.OutOfRange", sender));
            return true;
        }

        Player t;
        // The target is the second argument here, because args[0] holds the value.
        if (args.length >= 2) {
            if (!sender.hasPermission("muteessentials.speed.other")) {
                sender.sendMessage(msg("General.NoPermission", sender));
                return true;
            }
            t = Bukkit.getPlayerExact(args[1]);
            if (t == null) {
                sender.sendMessage(msg("General.PlayerNotFound", sender));
                return true;
            }
        } else {
            if (!(sender instanceof Player p)) {
                sender.sendMessage(msg("General.OnlyPlayers", sender));
                return true;
            }
            t = p;
        }

        // 1..10 maps to 0.1..1.0
        float speedValue = value / 10.0f;
        // A player who may fly gets their fly speed changed even while walking; walk speed changes
        // only for players who cannot fly. For example, 3 becomes 0.3f. Bukkit's defaults are 0.2
        // for walking and 0.1 for flying, so /speed 2 and /speed 1 restore them.
        if (t.isFlying() || t.getAllowFlight()) {
            t.setFlySpeed(speedValue);
        } else {
            t.setWalkSpeed(speedValue);
        }
        sender.sendMessage(msg("Speed.Set", sender)
                .replace("%VALUE%", String.valueOf(value))
                .replace("%PLAYER%", t.getName()));
        return true;
    }

    private boolean back(CommandSender sender) {
        if (!(sender instanceof Player p)) {
            sender.sendMessage(msg("General.OnlyPlayers", sender));
            return true;
        }
        if (!p.hasPermission("muteessentials.back")) {
            p.sendMessage(msg("General.NoPermission", p));
            return true;
        }
        // The stored value is the position before the last command, plugin or ender-pearl
        // teleport, or the death spot.
        Location loc = backLocations.get(p.getUniqueId());
        if (loc == null) {
            p.sendMessage(msg("Back.NoLocation", p));
            return true;
        }
        // Swap so a second /back returns again
        backLocations.put(p.getUniqueId(), p.getLocation());
        // teleport(Location) uses the PLUGIN cause, so onTeleport also records the origin. That
        // origin is the same position the put above just stored.
        p.teleport(loc);
        p.sendMessage(msg("Back.Teleported", p));
        return true;
    }

    private boolean invsee(CommandSender sender, String[] args) {
        if (!(sender instanceof Player p)) {
            sender.sendMessage(msg("General.OnlyPlayers", sender));
            return true;
        }
        if (!p.hasPermission("muteessentials.invsee")) {
            p.sendMessage(msg("General.NoPermission", p));
            return true;
        }
        // Exactly one argument is required. Extra words are treated as a usage error, not ignored.
        if (args.length != 1) {
            p.sendMessage(msg("Invsee.Usage", p));
            return true;
        }
        Player t = Bukkit.getPlayerExact(args[0]);
        if (t == null) {
            p.sendMessage(msg("General.PlayerNotFound", p));
            return true;
        }
        if (t.equals(p)) {
            p.sendMessage(msg("Invsee.Self", p));
            return true;
        }
        // Opens the target's live inventory, so edits change their items directly.
        // onViewedPlayerQuit closes the view when the target leaves.
        p.openInventory(t.getInventory());
        return true;
    }

    private boolean enderchest(CommandSender sender, String[] args) {
        if (!(sender instanceof Player p)) {
            sender.sendMessage(msg("General.OnlyPlayers", sender));
            return true;
        }
        if (!p.hasPermission("muteessentials.enderchest")) {
            p.sendMessage(msg("General.NoPermission", p));
            return true;
        }
        // Viewing another player's ender chest needs the other-permission on top of the base one.
        // Naming yourself still opens your own chest.
        if (args.length >= 1) {
            if (!p.hasPermission("muteessentials.enderchest.other")) {
                p.sendMessage(msg("General.NoPermission", p));
                return true;
            }
            Player t = Bukkit.getPlayerExact(args[0]);
            if (t == null) {
                p.sendMessage(msg("General.PlayerNotFound", p));
                return true;
            }
            p.openInventory(t.getEnderChest());
        } else {
            p.openInventory(p.getEnderChest());
        }
        return true;
    }

    private boolean nick(CommandSender sender, String[] args) {
        if (!(sender instanceof Player p)) {
            sender.sendMessage(msg("General.OnlyPlayers", sender));
            return true;
        }
        if (!p.hasPermission("muteessentials.nick")) {
            p.sendMessage(msg("General.NoPermission", p));
            return true;
        }
        if (args.length < 1) {
            sender.sendMessage(msg("Nick.Usage", sender));
            return true;
        }

        String nickName = args[0];
        // The words off and reset, in any case, clear the nickname instead of setting it.
        if (nickName.equalsIgnoreCase("off") || nickName.equalsIgnoreCase("reset")) {
            resetNick(p);
            p.sendMessage(msg("Nick.Reset", p));
            return true;
        }

        // Bypass skips the account, reserved-name, rank-name and duplicate checks, and the rank
        // priority cap. It does not skip the % and length checks.
        boolean bypass = p.hasPermission("muteessentials.nick.bypass");

        // Placeholders and names longer than 32 characters are rejected
        if (nickName.indexOf('%') >= 0 || nickName.length() > 32) {
            p.sendMessage(msg("Nick.NameInvalid", p));
            return true;
        }

        // Color codes only for a dedicated permission - otherwise stripped
        if (!p.hasPermission("muteessentials.nick.colors")) {
            // Only the code characters are removed, so "&aBob" becomes "aBob".
            nickName = nickName.replace("&", "").replace("§", "");
        }
        // Turns & into § so stripColor sees the codes and leaves only the visible text. For
        // example, "&c&l" yields an empty string.
        String plainNick = ChatColor.stripColor(nickName.replace('&', '§'));

        // A pure color without any visible character does not count as a name
        if (plainNick.isEmpty()) {
            p.sendMessage(msg("Nick.NameInvalid", p));
            return true;
        }

        // Nicking as oneself stays allowed
        if (!bypass && !plainNick.equalsIgnoreCase(p.getName())) {
            // 1) A real account with this name exists
            if (plugin.realAccountExists(plainNick)) {
                p.sendMessage(msg("Nick.NameTaken", p));
                return true;
            }
            // 2) Reserved names and rank names
            if (plugin.isNickBlacklisted(plainNick)) {
                p.sendMessage(msg("Nick.NameReserved", p));
                return true;
            }
            if (plugin.getConfig().getBoolean("Nick.BlockRankNames", true) && plugin.getPrefixManager().isRankName(plainNick)) {
                p.sendMessage(msg("Nick.NameReserved", p));
                return true;
            }
            // 3) Another online player already shows exactly this name
            for (Player online : Bukkit.getOnlinePlayers()) {
                if (!online.equals(p) && plugin.plainDisplayNameOf(online).equalsIgnoreCase(plainNick)) {
                    p.sendMessage(msg("Nick.NameTaken", p));
                    return true;
                }
            }
        }

        // Codes are translated only with the color permission. Without it they were already
        // stripped above.
        if (p.hasPermission("muteessentials.nick.colors")) {
            nickName = nickName.replace("&", "§");
        }

        // Optional second argument: adopt a configured rank as prefix while nicked
        if (args.length >= 2) {
            if (!plugin.getConfig().getBoolean("Nick.AllowRankNick", true)) {
                p.sendMessage(msg("Nick.RankDisabled", p));
                return true;
            }
            if (!p.hasPermission("muteessentials.nick.rank")) {
                p.sendMessage(msg("General.NoPermission", p));
                return true;
            }
            String rank = args[1].toLowerCase();
            if (!plugin.getConfig().isSet("PrefixSystem.Ranks." + rank)) {
                p.sendMessage(msg("RankSystem.RankNotFound", p));
                return true;
            }
            // A rank without a priority counts as 0. Without bypass, a player whose moderation
            // priority is 50 cannot pick a rank of 80, but may pick one of 50.
            int chosenPriority = plugin.getConfig().getInt("PrefixSystem.Ranks." + rank + ".priority", 0);
            if (!bypass && chosenPriority > plugin.getPrefixManager().getModerationPriority(p)) {
                p.sendMessage(msg("General.NoPermission", p));
                return true;
            }
            plugin.getPrefixManager().setNickRankOverride(p, rank);
        } else {
            // Nicking without a rank argument drops any earlier rank override.
            plugin.getPrefixManager().removeNickRankOverride(p);
        }

        // The nickname is stored and the display name set before refreshDisplay, so the refreshed
        // displays read the new state.
        plugin.setNickname(p, nickName);
        p.setDisplayName(nickName);
        refreshDisplay(p);

        sender.sendMessage(msg("Nick.Set", sender).replace("%NICK%", nickName));
        sendFirstNickHint(p);
        return true;
    }

    /**
     * Shows the one-time nick hint, but only if the overhead display is enabled
     * and the player has not seen it before. The flag is stored in the plugin data.
     */
    private void sendFirstNickHint(Player p) {
        // The hint is sent only when the overhead display is on. The flag is written and saved
        // before the message goes out, so each UUID gets the hint once while the flag stays in the
        // data.
        if (!plugin.nickOverheadEnabled()) return;
        String path = "NickHintShown." + p.getUniqueId();
        if (plugin.getDataManager().getData().getBoolean(path, false)) return;
        plugin.getDataManager().getData().set(path, true);
        plugin.getDataManager().save();
        p.sendMessage(msg("Nick.FirstHint", p));
    }

    private boolean unnick(CommandSender sender) {
        if (!(sender instanceof Player p)) {
            sender.sendMessage(msg("General.OnlyPlayers", sender));
            return true;
        }
        // Clearing a nickname uses the same permission as setting one.
        if (!p.hasPermission("muteessentials.nick")) {
            p.sendMessage(msg("General.NoPermission", p));
            return true;
        }
        resetNick(p);
        p.sendMessage(msg("Nick.Reset", p));
        return true;
    }

    /** Clears the nickname including the temporary nick rank and updates all displays. */
    private void resetNick(Player p) {
        // A null nickname clears the stored one, and the display name goes back to the account
        // name.
        plugin.setNickname(p, null);
        plugin.getPrefixManager().removeNickRankOverride(p);
        p.setDisplayName(p.getName());
        refreshDisplay(p);
    }

    /** Updates name prefix, tab list and scoreboard after a nick change. */
    private void refreshDisplay(Player p) {
        plugin.updateOverheadCache(p);
        plugin.getLoginListener().updatePlayerTabName(p);
        // The scoreboard manager can be null, and the scoreboard step is then skipped. The other
        // refresh steps still run.
        if (plugin.getScoreboardManager() != null) {
            plugin.getScoreboardManager().applyScoreboard(p);
        }
        plugin.refreshOverhead(p); // overhead display adopts nick changes live
    }

    private boolean clearChat(CommandSender sender) {
        if (!sender.hasPermission("muteessentials.clearchat")) {
            sender.sendMessage(msg("General.NoPermission", sender));
            return true;
        }
        // Sends 100 empty lines to each online player to push older chat out of view. The console
        // is not sent these lines.
        for (Player p : Bukkit.getOnlinePlayers()) {
            for (int i = 0; i < 100; i++) {
                p.sendMessage("");
            }
        }
        // The notice is broadcast after the blank lines, so it stays visible under them.
        Bukkit.broadcastMessage(msg("ClearChat.Cleared").replace("%PLAYER%", sender.getName()));
        return true;
    }

    private boolean seen(CommandSender sender, String[] args) {
        if (!sender.hasPermission("muteessentials.seen")) {
            sender.sendMessage(msg("General.NoPermission", sender));
            return true;
        }
        if (args.length != 1) {
            sender.sendMessage(msg("Seen.Usage", sender));
            return true;
        }
        // Resolves the offline player asynchronously
        plugin.resolveOfflinePlayerAsync(args[0], t -> {
            // A name that has never joined and is not online is reported as not found.
            if (!t.hasPlayedBefore() && !t.isOnline()) {
                sender.sendMessage(msg("General.PlayerNotFound", sender));
                return;
            }
            // An offline player's name can be null, so the typed argument is shown instead.
            String name = t.getName() != null ? t.getName() : args[0];
            if (t.isOnline()) {
                sender.sendMessage(msg("Seen.Online", sender).replace("%PLAYER%", name));
            } else {
                // The time since last seen, in milliseconds. For example, 5,400,000 ms is 5,400 s,
                // which is 90 m, so formatAgo returns "1h".
                String ago = formatAgo(System.currentTimeMillis() - t.getLastSeen());
                sender.sendMessage(msg("Seen.Offline", sender).replace("%PLAYER%", name).replace("%TIME%", ago));
            }
        });
        return true;
    }

    private boolean playtime(CommandSender sender, String[] args) {
        if (!sender.hasPermission("muteessentials.playtime")) {
            sender.sendMessage(msg("General.NoPermission", sender));
            return true;
        }
        Player t;
        // Unlike heal, naming another player needs no extra permission, but only online players
        // can be found.
        if (args.length >= 1) {
            t = Bukkit.getPlayerExact(args[0]);
            if (t == null) {
                sender.sendMessage(msg("General.PlayerNotFound", sender));
                return true;
            }
        } else if (sender instanceof Player p) {
            t = p;
        } else {
            sender.sendMessage(msg("General.OnlyPlayers", sender));
            return true;
        }
        // The statistic counts ticks; PLAY_TIME is looked up by name as a fallback
        int ticks;
        // Despite its name, PLAY_ONE_MINUTE counts ticks. If the constant is absent at runtime,
        // the Throwable catch looks up PLAY_TIME by name.
        try {
            ticks = t.getStatistic(org.bukkit.Statistic.PLAY_ONE_MINUTE);
        } catch (Throwable e) {
            ticks = t.getStatistic(org.bukkit.Statistic.valueOf("PLAY_TIME"));
        }
        // There are 20 ticks per second. For example, 72,000 ticks is 3,600 s, which formats as
        // "1h 0m".
        long seconds = ticks / 20L;
        sender.sendMessage(msg("Playtime.Display", sender)
                .replace("%PLAYER%", t.getName())
                .replace("%TIME%", formatDuration(seconds)));
        return true;
    }

    // ---------------------------------------------------------------- Formatting

    private String formatAgo(long millis) {
        // Returns only the largest whole unit, truncated. 59 s gives "59s", 3,599 s gives "59m"
        // and 90,000 s (25 h) gives "1d".
        long s = millis / 1000;
        if (s < 60) return s + "s";
        long m = s / 60;
        if (m < 60) return m + "m";
        long h = m / 60;
        if (h < 24) return h + "h";
        long d = h / 24;
        return d + "d";
    }

    private String formatDuration(long seconds) {
        // Days and hours appear only when nonzero, minutes always appear and leftover seconds are
        // dropped. 90,061 s gives "1d 1h 1m", and 59 s gives "0m".
        long d = seconds / 86400;
        long h = (seconds % 86400) / 3600;
        long m = (seconds % 3600) / 60;
        StringBuilder sb = new StringBuilder();
        if (d > 0) sb.append(d).append("d ");
        if (h > 0) sb.append(h).append("h ");
        sb.append(m).append("m");
        return sb.toString();
    }

    // ------------------------------------------------------------------ Listeners

    /** Saves the last teleport position for /back. */
    @EventHandler(ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        // Other causes, such as portals or spectating, are not recorded. ignoreCancelled keeps
        // cancelled teleports out as well.
        PlayerTeleportEvent.TeleportCause cause = event.getCause();
        if (cause == PlayerTeleportEvent.TeleportCause.COMMAND
                || cause == PlayerTeleportEvent.TeleportCause.PLUGIN
                || cause == PlayerTeleportEvent.TeleportCause.ENDER_PEARL) {
            // getFrom is the position before the teleport, which /back returns to.
            backLocations.put(event.getPlayer().getUniqueId(), event.getFrom());
        }
    }

    /** Saves the death position for /back. */
    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        // Respawning is not handled here, so after respawn /back goes to the death spot until a
        // newer teleport overwrites it.
        backLocations.put(event.getEntity().getUniqueId(), event.getEntity().getLocation());
    }

    /** When a viewed player logs out, closes open /invsee and /enderchest views on them. */
    @EventHandler
    public void onViewedPlayerQuit(PlayerQuitEvent event) {
        Player leaving = event.getPlayer();
        // Iterates over a copy because closeInventory changes the viewer list during the loop. The
        // leaving player is skipped because their own view ends with them.
        for (org.bukkit.entity.HumanEntity viewer : new ArrayList<>(leaving.getInventory().getViewers())) {
            if (!viewer.equals(leaving)) viewer.closeInventory();
        }
        for (org.bukkit.entity.HumanEntity viewer : new ArrayList<>(leaving.getEnderChest().getViewers())) {
            if (!viewer.equals(leaving)) viewer.closeInventory();
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Touches only backLocations, so its order relative to onViewedPlayerQuit does not matter.
        backLocations.remove(event.getPlayer().getUniqueId());
    }

    // ---------------------------------------------------------------- Tab completion

    @Override
    @Nullable
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        label = Labels.plain(label);
        List<String> out = new ArrayList<>();
        // The first argument of /speed gets the values 1..10 by prefix, so "1" suggests 1 and 10.
        // /unnick gets nothing, and every other label gets the names visible to the sender.
        if (args.length == 1) {
            String lower = args[0].toLowerCase();
            if (label.equalsIgnoreCase("speed")) {
                for (int i = 1; i <= 10; i++) {
                    if (String.valueOf(i).startsWith(lower)) out.add(String.valueOf(i));
                }
                return out;
            }
            if (label.equalsIgnoreCase("unnick")) return out;
            // Only names visible to the sender
            for (String name : plugin.visibleNamesFor(sender)) {
                if (name.toLowerCase().startsWith(lower)) out.add(name);
            }
        } else if (args.length == 2 && label.equalsIgnoreCase("nick")
                && plugin.getConfig().getBoolean("Nick.AllowRankNick", true)
                && sender.hasPermission("muteessentials.nick.rank")) {
            // /nick <name> <rank> -> suggest configured rank keys
            String lower = args[1].toLowerCase();
            org.bukkit.configuration.ConfigurationSection ranks =
                    plugin.getConfig().getConfigurationSection("PrefixSystem.Ranks");
            // Only top-level rank keys are suggested, spelled as they are in the config.
            if (ranks != null) {
                for (String rank : ranks.getKeys(false)) {
                    if (rank.toLowerCase().startsWith(lower)) out.add(rank);
                }
            }
        }
        // Returns an empty list rather than null, so Bukkit does not fall back to suggesting
        // player names.
        return out;
    }
}
