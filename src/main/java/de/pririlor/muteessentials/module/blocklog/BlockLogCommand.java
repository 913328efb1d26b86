/*
 * Implements the blocklog command: inspecting logged block changes by clicking, filtered lookups,
 * rolling back and restoring a player's edits around the caller, listing and returning death
 * inventories, purging old records, teleporting to logged coordinates and summarising nearby
 * activity. Every database call runs on an asynchronous scheduler task, and the code returns to
 * the main thread with runTask before it messages players or edits blocks. Rollback and restore
 * first fetch the entries, then replay them in batches of 200 per tick through
 * applyRollbackChunked, and mark the rows in the database only after the last batch. The
 * inspecting set is shared by the inspect toggle, the interact listener and the quit listener.
 */
package de.pririlor.muteessentials.module.blocklog;

import de.pririlor.muteessentials.MuteEssentials;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Sign;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Registered as command executor, tab completer and event listener at once, so the inspect toggle
 * and the interact handler share one instance and its inspecting set.
 */
public class BlockLogCommand implements CommandExecutor, TabCompleter, Listener {

    private final MuteEssentials plugin;
    private final BlockLogDatabase database;
    /**
     * UUIDs of players who have inspect mode on. A player is added or removed by toggleInspect,
     * removed on quit, and read by onInspect on each block click.
     */
    private final Set<UUID> inspecting = new HashSet<>();

    public BlockLogCommand(MuteEssentials plugin, BlockLogDatabase database) {
        this.plugin = plugin;
        this.database = database;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Every subcommand uses the sender's world, location or inventory, so console senders are
        // turned away here.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getMessages().getWithPrefix("General.OnlyPlayers"));
            return true;
        }

        // The base permission gates all subcommands; hasSubPermission then adds a second node for
        // the destructive ones.
        if (!player.hasPermission("muteessentials.blocklog")) {
            player.sendMessage(color(plugin.getMessages().get("BlockLog.NoPermission", player)));
            return true;
        }

        if (args.length == 0) {
            player.sendMessage(plugin.getMessages().getWithPrefix("BlockLog.Usage", player));
            return true;
        }

        // Lowercased so that "RB" and "rb" reach the same case below, and so hasSubPermission sees
        // the same spelling as the switch.
        String sub = args[0].toLowerCase();
        if (!hasSubPermission(player, sub)) {
            player.sendMessage(color(plugin.getMessages().get("BlockLog.NoPermission", player)));
            return true;
        }
        // Short aliases share a case with their long forms, and "p"/"preview" run the same lookup
        // as "lookup". Anything unknown falls through to the usage message.
        switch (sub) {
            case "i", "inspect" -> toggleInspect(player);
            case "l", "lookup", "p", "preview" -> handleLookup(player, args);
            case "rb", "rollback" -> handleRollback(player, args);
            case "rs", "restore" -> handleRestore(player, args);
            case "purge" -> handlePurge(player, args);
            case "death", "d" -> handleDeath(player, args);
            case "deathrestore", "dr" -> handleDeathRestore(player, args);
            case "tp" -> handleTp(player, args);
            case "near", "n" -> handleNear(player, args);
            case "help" -> {
                player.sendMessage(plugin.getMessages().get("BlockLog.Help", player));
            }
            default -> player.sendMessage(plugin.getMessages().getWithPrefix("BlockLog.Usage", player));
        }
        // Returns true on every path, including errors, because each branch has already sent its
        // own message and Bukkit should not print the plugin.yml usage.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Players without the base permission get no suggestions, which matches the check in
        // onCommand.
        if (!(sender instanceof Player) || !sender.hasPermission("muteessentials.blocklog")) return Collections.emptyList();
        if (args.length == 1) {
            return filterStartsWith(List.of("inspect", "", "lookup", "", "preview", "", "rollback", "", "restore", "", "purge", "death", "", "deathrestore", "", "", "near", "", "help"), args[0]);
        }
        // Only the last argument is completed, so flag suggestions work at any position after the
        // subcommand.
        String subArg = args[args.length - 1];
        // A token that starts with a sign completes flag names until a colon is typed. After the
        // colon it completes values for the action and time keys only.
        if (subArg.startsWith("+") || subArg.startsWith("-")) {
            if (!subArg.contains(":")) {
                return List.of("+action:", "+block:", "+time:", "+radius:", "+user:").stream()
                        .filter(s -> s.startsWith(subArg))
                        .collect(Collectors.toList());
            }
            // The prefix keeps the colon. For example, "+action:pl" gives prefix "+action:" and
            // val "pl", and the result is "+action:place".
            String prefix = subArg.substring(0, subArg.indexOf(":") + 1);
            String val = subArg.substring(subArg.indexOf(":") + 1).toLowerCase();
            if (prefix.equals("") || prefix.equals("+action:")) {
                return List.of("break", "place", "interact").stream()
                        .filter(s -> s.startsWith(val))
                        .map(s -> prefix + s)
                        .collect(Collectors.toList());
            }
            if (prefix.equals("") || prefix.equals("+time:")) {
                return List.of("", "", "", "", "", "").stream()
                        .filter(s -> s.startsWith(val))
                        .map(s -> prefix + s)
                        .collect(Collectors.toList());
            }
            return Collections.emptyList();
        }
        // In second position, the death and lookup/rollback/restore families both suggest the
        // names of online players.
        if (args.length == 2) {
            String sub = args[0].toLowerCase();
            if (sub.equals("death") || sub.equals("") || sub.equals("deathrestore") || sub.equals("")) {
                return filterStartsWith(Bukkit.getOnlinePlayers().stream().map(Player::getName).collect(Collectors.toList()), args[1]);
            }
            if (sub.equals("") || sub.equals("lookup") || sub.equals("") || sub.equals("rollback") || sub.equals("") || sub.equals("restore")) {
                return filterStartsWith(Bukkit.getOnlinePlayers().stream().map(Player::getName).collect(Collectors.toList()), args[1]);
            }
            if (sub.equals("purge")) {
                return filterStartsWith(List.of("", "", "", ""), args[1]);
            }
        }
        if (args.length == 3) {
            String sub = args[0].toLowerCase();
            if (sub.equals("") || sub.equals("lookup") || sub.equals("") || sub.equals("rollback") || sub.equals("") || sub.equals("restore")) {
                return filterStartsWith(List.of("", "", "", "", "", ""), args[2]);
            }
        }
        if (args.length == 4) {
            String sub = args[0].toLowerCase();
            if (sub.equals("") || sub.equals("lookup") || sub.equals("") || sub.equals("rollback") || sub.equals("") || sub.equals("restore")) {
                // The fourth positional argument of lookup, rollback and restore is a radius, so
                // small numbers are offered.
                return filterStartsWith(List.of("0", "5", "10", "20", "50"), args[3]);
            }
        }
        return Collections.emptyList();
    }

    /**
     * Maps only the rollback, restore, purge and deathrestore families to an extra permission
     * node. A null node means the base permission is enough. For example, "rb" needs
     * muteessentials.blocklog.rollback, while "lookup" returns true at once.
     */
    private boolean hasSubPermission(Player player, String sub) {
        String perm = switch (sub) {
            case "rb", "rollback" -> "muteessentials.blocklog.rollback";
            case "rs", "restore" -> "muteessentials.blocklog.restore";
            case "purge" -> "muteessentials.blocklog.purge";
            case "deathrestore", "dr" -> "muteessentials.blocklog.deathrestore";
            default -> null;
        };
        return perm == null || player.hasPermission(perm);
    }

    /**
     * Case-insensitive prefix filter. An empty input matches every option, so pressing tab on a
     * blank argument lists them all.
     */
    private List<String> filterStartsWith(List<String> options, String input) {
        String lower = input.toLowerCase();
        return options.stream().filter(s -> s.toLowerCase().startsWith(lower)).collect(Collectors.toList());
    }

    /**
     * Flips the caller's membership in inspecting and reports the new state with the matching
     * message.
     */
    private void toggleInspect(Player player) {
        if (inspecting.contains(player.getUniqueId())) {
            inspecting.remove(player.getUniqueId());
            player.sendMessage(plugin.getMessages().getWithPrefix("BlockLog.InspectDisabled", player));
        } else {
            inspecting.add(player.getUniqueId());
            player.sendMessage(plugin.getMessages().getWithPrefix("BlockLog.InspectEnabled", player));
        }
    }

    /**
     * Clears inspect mode on quit, so the set holds no offline players and a rejoining player
     * starts with inspect off.
     */
    @EventHandler
    public void onInspectQuit(PlayerQuitEvent event) {
        inspecting.remove(event.getPlayer().getUniqueId());
    }

    /**
     * While a player is inspecting, a left or right click on a block shows that block's history
     * instead of breaking or using it.
     */
    @EventHandler
    public void onInspect(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        if (!inspecting.contains(player.getUniqueId())) return;
        // Interact events fire once per hand, so only the main-hand event is handled. This keeps
        // the history from being printed twice.
        if (event.getHand() != org.bukkit.inventory.EquipmentSlot.HAND) return;
        // Clicks in the air have no block and are ignored; the action check below then keeps only
        // block clicks.
        if (event.getClickedBlock() == null) return;
        if (event.getAction() != Action.LEFT_CLICK_BLOCK && event.getAction() != Action.RIGHT_CLICK_BLOCK) return;

        // Cancelled so that the inspecting click does not break, place against or open the block
        // it is looking at.
        event.setCancelled(true);
        Block block = event.getClickedBlock();

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // Waits on the database's pending writes, with an argument of 2000, before reading, so
            // the lookup runs after that call returns.
            database.awaitPendingWrites(2000);
            // Exact-coordinate lookup limited to 10 rows. Only the first five are shown below.
            List<LogEntry> entries = database.lookupExact(block.getWorld().getName(), block.getX(), block.getY(), block.getZ(), 10);
            // Messages are sent from a main-thread task, never from the async task that did the
            // query.
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (entries.isEmpty()) {
                    player.sendMessage(plugin.getMessages().getWithPrefix("BlockLog.NoResults", player));
                    return;
                }
                player.sendMessage(plugin.getMessages().get("BlockLog.Header", player));
                player.sendMessage(plugin.getMessages().get("BlockLog.InspectTitle", player)
                        .replace("", String.valueOf(block.getX()))
                        .replace("", String.valueOf(block.getY()))
                        .replace("", String.valueOf(block.getZ())));
                // Shows at most five entries, in the order the database returned them.
                int count = Math.min(entries.size(), 5);
                for (int i = 0; i < count; i++) {
                    LogEntry entry = entries.get(i);
                    player.spigot().sendMessage(formatEntry(entry, player));
                }
                player.sendMessage(plugin.getMessages().get("BlockLog.Header", player));
            });
        });
    }

    /**
     * Parses a mixed argument list. Tokens like "+key:value" or "-key:value" may appear anywhere,
     * and the other tokens are read in order as player, time and radius. Positionals after the
     * third are ignored. The database query runs asynchronously, and the results are summarised on
     * the main thread.
     */
    private void handleLookup(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(plugin.getMessages().getWithPrefix("BlockLog.LookupUsage", player));
            return;
        }
        // A null player, block filter or action filter means no filter. The time defaults to
        // 86,400,000 ms (one day), and radius -1 is passed to the database unchanged when no
        // radius is given.
        String targetPlayer = null;
        long time = 86400000L;
        int radius = -1;
        String blockFilter = null;
        Integer actionFilter = null;
        // The default time, so the rollback link always carries one.
        String timeArg = "1d";
        // The raw radius text is kept only so it can be copied into the clickable rollback
        // command. When it stays empty, that command has no radius.
        String radiusArg = "";
        int positional = 0;
        for (int i = 1; i < args.length; i++) {
            String arg = args[i];
            if (arg.startsWith("+") || arg.startsWith("-")) {
                String raw = arg.substring(1);
                int idx = raw.indexOf(':');
                // A flag without a colon is skipped silently, and so is a flag with an unknown
                // key, because the switch has no default.
                if (idx >= 0) {
                    String k = raw.substring(0, idx).toLowerCase();
                    String v = raw.substring(idx + 1);
                    switch (k) {
                        case "u", "user", "player" -> targetPlayer = v;
                        // An unparsable or non-positive time in flag form keeps the current value
                        // without an error. The positional form below reports InvalidTime instead.
                        // For example, "+t:2h" sets time to 7,200,000 ms and timeArg to "2h".
                        case "t", "time" -> {
                            long parsed = parseTime(v);
                            if (parsed > 0) {
                                time = parsed;
                                timeArg = v;
                            }
                        }
                        case "b", "block", "i", "item" -> blockFilter = v;
                        // parseAction returns null for words it does not know, so an unknown
                        // action value clears any earlier action filter.
                        case "a", "action" -> actionFilter = parseAction(v);
                        // A non-numeric radius in flag form is ignored silently, leaving the
                        // previous radius in place.
                        case "r", "radius" -> {
                            try {
                                radius = Integer.parseInt(v);
                                radiusArg = v;
                            } catch (NumberFormatException ignored) {}
                        }
                    }
                }
                continue;
            }
            positional++;
            // Assignments happen in argument order, so whichever of the first positional or a user
            // flag comes later decides the target player.
            if (positional == 1) {
                targetPlayer = arg;
            } else if (positional == 2) {
                long parsed = parseTime(arg);
                // Only -1 is rejected here, so "0h" is accepted and gives a zero-length time
                // window.
                if (parsed == -1) {
                    player.sendMessage(plugin.getMessages().getWithPrefix("BlockLog.InvalidTime", player));
                    return;
                }
                time = parsed;
                timeArg = arg;
            } else if (positional == 3) {
                try {
                    radius = Integer.parseInt(arg);
                    radiusArg = arg;
                } catch (NumberFormatException e) {
                    player.sendMessage(plugin.getMessages().getWithPrefix("BlockLog.LookupUsage", player));
                    return;
                }
            }
        }

        // Converts the duration into a lower time bound. For example, with "2h" the bound is the
        // current time minus 7,200,000 ms.
        long sinceTimestamp = System.currentTimeMillis() - time;
        // Effectively-final copies for the lambdas. The location is read here on the main thread,
        // before the async task starts.
        int finalRadius = radius;
        String finalPlayer = targetPlayer;
        String finalBlockFilter = blockFilter;
        Integer finalActionFilter = actionFilter;
        String worldName = player.getWorld().getName();
        int px = player.getLocation().getBlockX();
        int py = player.getLocation().getBlockY();
        int pz = player.getLocation().getBlockZ();

        String finalTimeArg = timeArg;
        String finalRadiusArg = radiusArg;
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // At most 500 rows are fetched. All the counts and ranges below describe only those
            // rows.
            List<LogEntry> entries = database.lookup(worldName, px, py, pz, finalRadius, sinceTimestamp, finalPlayer, finalBlockFilter, finalActionFilter, 500);
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (entries.isEmpty()) {
                    player.sendMessage(plugin.getMessages().getWithPrefix("BlockLog.NoResults", player));
                    return;
                }

                Map<Integer, Integer> actionCounts = new HashMap<>();
                Map<String, Integer> blockCounts = new HashMap<>();
                // Oldest and newest come from the minimum and maximum timestamps, so they are
                // correct whatever order the rows arrive in.
                long oldest = Long.MAX_VALUE, newest = 0;
                for (LogEntry entry : entries) {
                    actionCounts.merge(entry.action(), 1, Integer::sum);
                    blockCounts.merge(entry.blockType(), 1, Integer::sum);
                    if (entry.timestamp() < oldest) oldest = entry.timestamp();
                    if (entry.timestamp() > newest) newest = entry.timestamp();
                }

                player.sendMessage(plugin.getMessages().get("BlockLog.Header", player));
                // The title names the filtered player, or the AnyPlayer message when no player was
                // given.
                String titleLabel = finalPlayer != null ? finalPlayer : plugin.getMessages().get("BlockLog.AnyPlayer", player);
                player.sendMessage(plugin.getMessages().get("BlockLog.LookupTitle", player)
                        .replace("%PLAYER%", titleLabel)
                        .replace("%COUNT%", String.valueOf(entries.size())));
                long now = System.currentTimeMillis();
                player.sendMessage(plugin.getMessages().get("BlockLog.LookupRange", player)
                        .replace("%OLDEST%", formatTimeAgo(now - oldest))
                        .replace("%NEWEST%", formatTimeAgo(now - newest)));

                // The filter line lists only the filters that are set. The radius appears only
                // when it is positive, so the default -1 is never shown.
                StringBuilder filterLine = new StringBuilder();
                if (finalActionFilter != null)
                    filterLine.append(color(plugin.getMessages().get("BlockLog.FilterAction", player))).append(actionName(finalActionFilter));
                if (finalBlockFilter != null && !finalBlockFilter.isEmpty()) {
                    if (filterLine.length() > 0) filterLine.append("");
                    filterLine.append(color(plugin.getMessages().get("BlockLog.FilterBlock", player))).append(finalBlockFilter.toLowerCase());
                }
                if (finalRadius > 0) {
                    if (filterLine.length() > 0) filterLine.append("");
                    filterLine.append(color(plugin.getMessages().get("BlockLog.FilterRadius", player))).append(finalRadius);
                }
                if (filterLine.length() > 0) {
                    player.sendMessage(plugin.getMessages().get("BlockLog.LookupFilters", player).replace("%FILTERS%", filterLine.toString()));
                }

                // Counts per action code. Codes other than 0 and 1, including 4 and 5, are all
                // shown with the interact label here. HashMap iteration order decides the order of
                // the parts.
                StringBuilder actionLine = new StringBuilder();
                for (var e : actionCounts.entrySet()) {
                    if (actionLine.length() > 0) actionLine.append("");
                    String label = switch (e.getKey()) {
                        case 0 -> color(plugin.getMessages().get("BlockLog.ActionBreak", player));
                        case 1 -> color(plugin.getMessages().get("BlockLog.ActionPlace", player));
                        default -> color(plugin.getMessages().get("BlockLog.ActionInteract", player));
                    };
                    actionLine.append("").append(e.getValue()).append("").append(label);
                }
                player.sendMessage(plugin.getMessages().get("BlockLog.LookupActions", player).replace("%ACTIONS%", actionLine.toString()));

                // Sorts block types by count in descending order and keeps the top five.
                // Subtraction cannot overflow here because each count is at most 500.
                List<Map.Entry<String, Integer>> topBlocks = blockCounts.entrySet().stream()
                        .sorted((a, b) -> b.getValue() - a.getValue())
                        .limit(5)
                        .collect(Collectors.toList());
                StringBuilder blockLine = new StringBuilder();
                for (var e : topBlocks) {
                    if (blockLine.length() > 0) blockLine.append("");
                    // Block names are shown lowercased with underscores as spaces, so OAK_LOG
                    // appears as "oak log".
                    blockLine.append("").append(e.getValue()).append("")
                            .append(e.getKey().toLowerCase().replace("_", " "));
                }
                player.sendMessage(plugin.getMessages().get("BlockLog.LookupBlocks", player).replace("%BLOCKS%", blockLine.toString()));

                // Up to ten sample rows are shown, in the order the database returned them.
                int sampleCount = Math.min(entries.size(), 10);
                player.sendMessage(plugin.getMessages().get("BlockLog.LookupSamples", player));
                for (int i = 0; i < sampleCount; i++) {
                    player.spigot().sendMessage(formatEntry(entries.get(i), player));
                }

                // The rollback link is offered only when a player was named. It reuses the raw
                // time and radius text, for example "/blocklog rollback <player> 2h 15", or no
                // radius part when none was given.
                if (finalPlayer != null) {
                    String rollbackCmd = "/blocklog rollback " + finalPlayer + " " + finalTimeArg + (finalRadiusArg.isEmpty() ? "" : " " + finalRadiusArg);
                    TextComponent click = new TextComponent(color(plugin.getMessages().get("BlockLog.LookupClickRollback", player)));
                    click.setClickEvent(new net.md_5.bungee.api.chat.ClickEvent(net.md_5.bungee.api.chat.ClickEvent.Action.RUN_COMMAND, rollbackCmd));
                    click.setHoverEvent(new net.md_5.bungee.api.chat.HoverEvent(net.md_5.bungee.api.chat.HoverEvent.Action.SHOW_TEXT, new net.md_5.bungee.api.chat.hover.content.Text(rollbackCmd)));
                    player.spigot().sendMessage(click);
                }

                player.sendMessage(plugin.getMessages().get("BlockLog.Header", player));
            });
        });
    }

    /**
     * Maps action words to the stored action codes: 0 break, 1 place, 2 interact, 4 container, 5
     * hanging. Unknown words give null. Code 3 is never produced here; deleteEntry is called with
     * 3 for death records.
     */
    private Integer parseAction(String v) {
        return switch (v.toLowerCase()) {
            case "break", "broken", "destroy", "b" -> 0;
            case "place", "placed", "built", "p" -> 1;
            case "interact", "open", "click", "i" -> 2;
            case "container", "chest", "c" -> 4;
            case "hanging", "frame", "painting", "h" -> 5;
            default -> null;
        };
    }

    /**
     * The reverse of parseAction for the filter line. Codes without a name are printed as their
     * number.
     */
    private String actionName(int action) {
        return switch (action) {
            case 0 -> "break";
            case 1 -> "place";
            case 2 -> "interact";
            case 4 -> "container";
            case 5 -> "hanging";
            default -> String.valueOf(action);
        };
    }

    /**
     * Undoes a named player's logged changes around the caller. Only positional arguments are
     * read: player, time (default one day) and optional radius. After the world edits finish, the
     * database rows are updated and the count is reported.
     */
    private void handleRollback(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(plugin.getMessages().getWithPrefix("BlockLog.Usage", player));
            return;
        }

        String targetPlayer = args[1];
        long time = 86400000L;
        int radius = -1;

        // parseTime returns -1 only for text it cannot read, so "0d" passes and gives a
        // zero-length window.
        if (args.length >= 3) {
            long parsed = parseTime(args[2]);
            if (parsed == -1) {
                player.sendMessage(plugin.getMessages().getWithPrefix("BlockLog.InvalidTime", player));
                return;
            }
            time = parsed;
        }

        // Any radius below 0 or above BlockLog.MaxRadius (default 200) becomes the maximum. So -5
        // turns into 200, while 0 stays 0. Without a fourth argument, radius stays -1.
        if (args.length >= 4) {
            try {
                radius = Integer.parseInt(args[3]);
            } catch (NumberFormatException e) {
                player.sendMessage(plugin.getMessages().getWithPrefix("BlockLog.Usage", player));
                return;
            }
            int maxR = plugin.getConfig().getInt("BlockLog.MaxRadius", 200);
            if (radius < 0 || radius > maxR) radius = maxR;
        }

        long sinceTimestamp = System.currentTimeMillis() - time;
        int finalRadius = radius;
        String worldName = player.getWorld().getName();
        int px = player.getLocation().getBlockX();
        int py = player.getLocation().getBlockY();
        int pz = player.getLocation().getBlockZ();
        // The UUID is resolved on the main thread before the async task, because it queries the
        // server's player lists.
        String targetUuid = uuidOf(targetPlayer);

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            database.awaitPendingWrites(2000);
            // The last argument is false here and true in handleRestore; it is the only difference
            // between the two lookups.
            List<LogEntry> entries = database.lookupForRollback(targetPlayer, targetUuid, worldName, px, py, pz, finalRadius, sinceTimestamp, false);
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (entries.isEmpty()) {
                    player.sendMessage(plugin.getMessages().getWithPrefix("BlockLog.NoResults", player));
                    return;
                }
                // The started message is sent only when the replay needs more than one 200-entry
                // batch, that is, when it spans several ticks.
                if (entries.size() > BATCH_SIZE) {
                    player.sendMessage(plugin.getMessages().getWithPrefix("BlockLog.RollbackStarted", player)
                            .replace("%COUNT%", String.valueOf(entries.size())));
                }

                // The first returned entry's timestamp becomes the upper bound for
                // database.rollback. It sets the end of the time window for the database update.
                long untilTimestamp = entries.get(0).timestamp();
                // World edits are applied first, spread over ticks. Only after the final batch is
                // database.rollback run asynchronously, and the count it returns is the one
                // reported.
                applyRollbackChunked(entries, true, () -> Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                    int count = database.rollback(targetPlayer, targetUuid, worldName, px, py, pz, finalRadius, sinceTimestamp, untilTimestamp);
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        player.sendMessage(plugin.getMessages().getWithPrefix("BlockLog.RollbackSuccess", player)
                                .replace("%COUNT%", String.valueOf(count)));
                    });
                }));
            });
        });
    }

    /**
     * Number of entries applied per tick. For example, 1,050 entries take six ticks: five full
     * batches and one batch of 50.
     */
    private static final int BATCH_SIZE = 200;

    /**
     * Replays entries on a repeating task that starts at once and runs every tick. idx keeps the
     * position between runs. A failing entry is logged and skipped, so one bad row cannot stop the
     * rest. After the last batch the task cancels itself and then runs onComplete exactly once.
     */
    private void applyRollbackChunked(List<LogEntry> entries, boolean rollback, Runnable onComplete) {
        new org.bukkit.scheduler.BukkitRunnable() {
            int idx = 0;
            @Override
            public void run() {
                int end = Math.min(idx + BATCH_SIZE, entries.size());
                for (int i = idx; i < end; i++) {
                    try {
                        if (rollback) {
                            applyRollback(entries.get(i));
                        } else {
                            applyRestore(entries.get(i));
                        }
                    } catch (Throwable t) {
                        LogEntry entry = entries.get(i);
                        plugin.getLogger().severe("BlockLog could not apply the entry at " + entry.world() + " " + entry.x() + " " + entry.y() + " " + entry.z() + ": " + t.getMessage());
                    }
                }
                idx = end;
                // An empty list also finishes on the first run, because idx 0 is already at the
                // end.
                if (idx >= entries.size()) {
                    cancel();
                    onComplete.run();
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /**
     * Re-applies a named player's previously rolled-back changes. Argument handling and the radius
     * clamp match handleRollback, and the replay is followed by database.restore.
     */
    private void handleRestore(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(plugin.getMessages().getWithPrefix("BlockLog.Usage", player));
            return;
        }

        String targetPlayer = args[1];
        long time = 86400000L;
        int radius = -1;

        if (args.length >= 3) {
            long parsed = parseTime(args[2]);
            if (parsed == -1) {
                player.sendMessage(plugin.getMessages().getWithPrefix("BlockLog.InvalidTime", player));
                return;
            }
            time = parsed;
        }

        if (args.length >= 4) {
            try {
                radius = Integer.parseInt(args[3]);
            } catch (NumberFormatException e) {
                player.sendMessage(plugin.getMessages().getWithPrefix("BlockLog.Usage", player));
                return;
            }
            int maxR = plugin.getConfig().getInt("BlockLog.MaxRadius", 200);
            if (radius < 0 || radius > maxR) radius = maxR;
        }

        long sinceTimestamp = System.currentTimeMillis() - time;
        int finalRadius = radius;
        String worldName = player.getWorld().getName();
        int px = player.getLocation().getBlockX();
        int py = player.getLocation().getBlockY();
        int pz = player.getLocation().getBlockZ();
        String targetUuid = uuidOf(targetPlayer);

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            database.awaitPendingWrites(2000);
            List<LogEntry> entries = database.lookupForRollback(targetPlayer, targetUuid, worldName, px, py, pz, finalRadius, sinceTimestamp, true);
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (entries.isEmpty()) {
                    player.sendMessage(plugin.getMessages().getWithPrefix("BlockLog.NoResults", player));
                    return;
                }
                if (entries.size() > BATCH_SIZE) {
                    player.sendMessage(plugin.getMessages().getWithPrefix("BlockLog.RestoreStarted", player)
                            .replace("%COUNT%", String.valueOf(entries.size())));
                }

                // The upper bound is read before the list is reversed, so it comes from the same
                // entry that handleRollback uses.
                long untilTimestamp = entries.get(0).timestamp();
                // Reversing makes the restore replay the entries in the opposite order to a
                // rollback.
                Collections.reverse(entries);
                applyRollbackChunked(entries, false, () -> Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                    int count = database.restore(targetPlayer, targetUuid, worldName, px, py, pz, finalRadius, sinceTimestamp, untilTimestamp);
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        player.sendMessage(plugin.getMessages().getWithPrefix("BlockLog.RestoreSuccess", player)
                                .replace("%COUNT%", String.valueOf(count)));
                    });
                }));
            });
        });
    }

    /**
     * Lists up to ten logged deaths for a name. Each line is a clickable deathrestore link that
     * carries the line's index in this list.
     */
    private void handleDeath(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(plugin.getMessages().getWithPrefix("BlockLog.DeathUsage", player));
            return;
        }
        String target = args[1];
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            List<LogEntry> deaths = database.lookupDeaths(target, 10);
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (deaths.isEmpty()) {
                    player.sendMessage(plugin.getMessages().getWithPrefix("BlockLog.DeathNone", player)
                            .replace("%PLAYER%", target));
                    return;
                }
                player.sendMessage(plugin.getMessages().get("BlockLog.Header", player));
                player.sendMessage(plugin.getMessages().get("BlockLog.DeathHeader", player)
                        .replace("%PLAYER%", target)
                        .replace("%COUNT%", String.valueOf(deaths.size())));
                long now = System.currentTimeMillis();
                int i = 0;
                for (LogEntry d : deaths) {
                    String ago = formatTimeAgo(now - d.timestamp());
                    String line = plugin.getMessages().get("BlockLog.DeathEntry", player)
                            .replace("%INDEX%", String.valueOf(i))
                            .replace("", ago)
                            .replace("%WORLD%", d.world())
                            .replace("", String.valueOf(d.x()))
                            .replace("", String.valueOf(d.y()))
                            .replace("", String.valueOf(d.z()));
                    TextComponent tc = new TextComponent(color(line));
                    // The link stores only the list position. deathrestore queries lookupDeaths
                    // again, so the index points at the same death only if the list is unchanged
                    // by then.
                    String cmd = "/blocklog deathrestore " + target + " " + i;
                    tc.setClickEvent(new net.md_5.bungee.api.chat.ClickEvent(net.md_5.bungee.api.chat.ClickEvent.Action.RUN_COMMAND, cmd));
                    tc.setHoverEvent(new net.md_5.bungee.api.chat.HoverEvent(net.md_5.bungee.api.chat.HoverEvent.Action.SHOW_TEXT,
                            new net.md_5.bungee.api.chat.hover.content.Text(color(plugin.getMessages().get("BlockLog.DeathClickRestore", player)))));
                    player.spigot().sendMessage(tc);
                    i++;
                }
                player.sendMessage(plugin.getMessages().get("BlockLog.Header", player));
            });
        });
    }

    /**
     * Gives back the items of one logged death, chosen by its index in the lookupDeaths list
     * (default 0). The items go to the target if they are online, otherwise to the caller.
     */
    private void handleDeathRestore(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(plugin.getMessages().getWithPrefix("BlockLog.DeathUsage", player));
            return;
        }
        String targetName = args[1];
        int index = 0;
        if (args.length >= 3) {
            try {
                index = Integer.parseInt(args[2]);
            } catch (NumberFormatException e) {
                player.sendMessage(plugin.getMessages().getWithPrefix("BlockLog.DeathUsage", player));
                return;
            }
        }
        int finalIndex = index;

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            List<LogEntry> deaths = database.lookupDeaths(targetName, 10);
            Bukkit.getScheduler().runTask(plugin, () -> {
                // An index outside the fetched list is reported in the same way as having no
                // deaths at all.
                if (deaths.isEmpty() || finalIndex < 0 || finalIndex >= deaths.size()) {
                    player.sendMessage(plugin.getMessages().getWithPrefix("BlockLog.DeathNone", player)
                            .replace("%PLAYER%", targetName));
                    return;
                }
                LogEntry d = deaths.get(finalIndex);
                String sd = d.stateData();
                if (sd == null || !sd.startsWith("")) {
                    player.sendMessage(plugin.getMessages().getWithPrefix("BlockLog.DeathCorrupt", player));
                    return;
                }
                // The serialized items start after the first two characters of the state data. A
                // null result means they could not be read.
                ItemStack[] items = StateSerializer.deserializeItemsForLog(sd.substring(2));
                if (items == null) {
                    player.sendMessage(plugin.getMessages().getWithPrefix("BlockLog.DeathCorrupt", player));
                    return;
                }
                Player target = Bukkit.getPlayerExact(targetName);
                // If the target is offline, the items go into the command sender's own inventory.
                Player recipient = target != null ? target : player;
                Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                    // The death row is deleted before any item is handed out, and a false result
                    // ends the restore. So clicking the same link twice gives the items only once.
                    boolean claimed = database.deleteEntry(d.timestamp(), d.playerUuid(), 3);
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        if (!claimed) {
                            player.sendMessage(plugin.getMessages().getWithPrefix("BlockLog.DeathAlreadyRestored", player));
                            return;
                        }
                        int given = 0;
                        // Null slots are skipped. Items that do not fit are dropped at the
                        // recipient's feet. given counts stacks, not single items.
                        for (ItemStack it : items) {
                            if (it == null) continue;
                            HashMap<Integer, ItemStack> overflow = recipient.getInventory().addItem(it);
                            for (ItemStack o : overflow.values()) recipient.getWorld().dropItemNaturally(recipient.getLocation(), o);
                            given++;
                        }
                        player.sendMessage(plugin.getMessages().getWithPrefix("BlockLog.DeathRestored", player)
                                .replace("%COUNT%", String.valueOf(given))
                                .replace("%PLAYER%", recipient.getName()));
                    });
                });
            });
        });
    }

    /**
     * Returns null for an empty name, a name starting with "#", or a name that is neither online
     * nor cached. The database calls then receive only the name. An online player is checked
     * first, then the offline cache, without any remote lookup.
     */
    private String uuidOf(String name) {
        if (name == null || name.isEmpty() || name.startsWith("#")) return null;
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) return online.getUniqueId().toString();
        OfflinePlayer cached = Bukkit.getOfflinePlayerIfCached(name);
        return cached == null ? null : cached.getUniqueId().toString();
    }

    /**
     * Deletes log rows older than a given age. Unlike the other commands, a zero duration is
     * rejected here as well.
     */
    private void handlePurge(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(plugin.getMessages().getWithPrefix("BlockLog.Usage", player));
            return;
        }

        long time = parseTime(args[1]);
        if (time <= 0) {
            player.sendMessage(plugin.getMessages().getWithPrefix("BlockLog.InvalidTime", player));
            return;
        }

        // For example, "4w" is 2,419,200,000 ms, so rows older than four weeks before now are
        // passed to purge.
        long olderThan = System.currentTimeMillis() - time;

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            int count = database.purge(olderThan);
            Bukkit.getScheduler().runTask(plugin, () -> {
                player.sendMessage(plugin.getMessages().getWithPrefix("BlockLog.PurgeSuccess", player)
                        .replace("%COUNT%", String.valueOf(count)));
            });
        });
    }

    /**
     * Builds one chat line per entry from the EntryFormat message. If the coordinates are
     * embedded, they become a separate clickable component that runs a teleport command.
     */
    private TextComponent formatEntry(LogEntry entry, Player player) {
        long ago = System.currentTimeMillis() - entry.timestamp();
        String timeStr = formatTimeAgo(ago);
        String actionStr = switch (entry.action()) {
            case 0 -> color(plugin.getMessages().get("BlockLog.ActionBreak", player));
            case 1 -> color(plugin.getMessages().get("BlockLog.ActionPlace", player));
            case 4 -> color(plugin.getMessages().get("BlockLog.ActionContainer", player));
            // Code 5 (hanging) chooses between the place and break labels according to its state
            // data. Every other code without its own case shows as interact.
            case 5 -> color(plugin.getMessages().get(entry.stateData() != null && entry.stateData().startsWith("")
                    ? "BlockLog.ActionPlace" : "BlockLog.ActionBreak", player));
            default -> color(plugin.getMessages().get("BlockLog.ActionInteract", player));
        };

        String playerName = entry.playerName();
        // Rows without a player name show the UnknownPlayer message.
        if (playerName == null || playerName.isEmpty()) playerName = plugin.getMessages().get("BlockLog.UnknownPlayer", player);

        String template = plugin.getMessages().get("BlockLog.EntryFormat", player)
                .replace("", timeStr)
                .replace("%PLAYER%", playerName)
                .replace("%ACTION%", actionStr)
                .replace("%BLOCK%", entry.blockType().toLowerCase().replace("_", " "));

        String placeholder = "";
        String line = template.replace("", placeholder)
                .replace("", String.valueOf(entry.x()))
                .replace("", String.valueOf(entry.y()))
                .replace("", String.valueOf(entry.z()));

        int idx = line.indexOf(placeholder);
        TextComponent root = new TextComponent();
        // With no coordinate marker, the whole line is sent as plain text.
        if (idx < 0) {
            root.addExtra(new TextComponent(line));
            return root;
        }
        // The line is split around the marker, so only the coordinates carry the click and hover
        // events.
        String before = line.substring(0, idx);
        String after = line.substring(idx + placeholder.length());
        // The visible text is the three integer coordinates separated by spaces. The click command
        // adds the world name before them.
        String coordText = entry.x() + " " + entry.y() + " " + entry.z();
        String tpCmd = "" + entry.world() + " " + entry.x() + " " + entry.y() + " " + entry.z();
        TextComponent coords = new TextComponent(coordText);
        coords.setClickEvent(new net.md_5.bungee.api.chat.ClickEvent(net.md_5.bungee.api.chat.ClickEvent.Action.RUN_COMMAND, tpCmd));
        coords.setHoverEvent(new net.md_5.bungee.api.chat.HoverEvent(net.md_5.bungee.api.chat.HoverEvent.Action.SHOW_TEXT, new net.md_5.bungee.api.chat.hover.content.Text(color(plugin.getMessages().get("BlockLog.ClickToTp", player)))));

        root.addExtra(new TextComponent(before));
        root.addExtra(coords);
        root.addExtra(new TextComponent(after));
        return root;
    }

    /**
     * Shows up to 30 recent entries of any player around the caller. The radius defaults to
     * BlockLog.NearDefaultRadius (10) and is capped at BlockLog.NearMaxRadius (100). The time
     * window is BlockLog.NearSinceMs, which defaults to 604,800,000 ms (seven days).
     */
    private void handleNear(Player player, String[] args) {
        int defaultRadius = plugin.getConfig().getInt("BlockLog.NearDefaultRadius", 10);
        int maxRadius = plugin.getConfig().getInt("BlockLog.NearMaxRadius", 100);
        int radius = defaultRadius;
        if (args.length >= 2) {
            try {
                radius = Integer.parseInt(args[1]);
            } catch (NumberFormatException e) {
                player.sendMessage(plugin.getMessages().getWithPrefix("BlockLog.NearUsage", player));
                return;
            }
            // Zero and negative radii are rejected. Larger values are clamped quietly, so 500
            // becomes 100 with the default cap.
            if (radius <= 0) {
                player.sendMessage(plugin.getMessages().getWithPrefix("BlockLog.NearUsage", player));
                return;
            }
            if (radius > maxRadius) radius = maxRadius;
        }
        int finalRadius = radius;
        String worldName = player.getWorld().getName();
        int px = player.getLocation().getBlockX();
        int py = player.getLocation().getBlockY();
        int pz = player.getLocation().getBlockZ();
        long since = System.currentTimeMillis() - plugin.getConfig().getLong("BlockLog.NearSinceMs", 604800000L);
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // Passes nulls for player, block and action, so no filter applies.
            List<LogEntry> entries = database.lookup(worldName, px, py, pz, finalRadius, since, null, null, null, 30);
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (entries.isEmpty()) {
                    player.sendMessage(plugin.getMessages().getWithPrefix("BlockLog.NearNoResults", player)
                            .replace("%RADIUS%", String.valueOf(finalRadius)));
                    return;
                }
                player.sendMessage(plugin.getMessages().get("BlockLog.Header", player));
                player.sendMessage(plugin.getMessages().get("BlockLog.NearTitle", player)
                        .replace("%COUNT%", String.valueOf(entries.size()))
                        .replace("%RADIUS%", String.valueOf(finalRadius)));
                for (LogEntry entry : entries) {
                    player.spigot().sendMessage(formatEntry(entry, player));
                }
                player.sendMessage(plugin.getMessages().get("BlockLog.Header", player));
            });
        });
    }

    /**
     * Teleports to "world x y z", the form produced by the coordinate links. Y is clamped into the
     * world's height range, and targets outside the world border are refused.
     */
    private void handleTp(Player player, String[] args) {
        if (args.length < 5) {
            player.sendMessage(plugin.getMessages().getWithPrefix("BlockLog.TpUsage", player));
            return;
        }
        World world = Bukkit.getWorld(args[1]);
        if (world == null) {
            player.sendMessage(plugin.getMessages().getWithPrefix("BlockLog.TpWorldMissing", player));
            return;
        }
        try {
            int x = Integer.parseInt(args[2]);
            int y = Integer.parseInt(args[3]);
            int z = Integer.parseInt(args[4]);
            int minY = world.getMinHeight();
            // getMaxHeight is exclusive, hence the -1. In a world from -64 to 320, y 400 becomes
            // 319.
            int maxY = world.getMaxHeight() - 1;
            if (y < minY) y = minY;
            if (y > maxY) y = maxY;
            // The cast applies to the border size before the division. For example, a size of 1001
            // gives 500, so with a centre at 0 an x of 501 is refused.
            int borderRadius = (int) world.getWorldBorder().getSize() / 2;
            Location center = world.getWorldBorder().getCenter();
            if (Math.abs(x - center.getX()) > borderRadius || Math.abs(z - center.getZ()) > borderRadius) {
                player.sendMessage(plugin.getMessages().getWithPrefix("BlockLog.TpOutsideBorder", player));
                return;
            }
            // Aims at the centre of the block and one block above, so the player arrives standing
            // on top of the logged block.
            Location loc = new Location(world, x + 0.5, y + 1, z + 0.5);
            player.teleport(loc);
            player.sendMessage(plugin.getMessages().getWithPrefix("BlockLog.TpSuccess", player)
                    .replace("", String.valueOf(x))
                    .replace("", String.valueOf(y))
                    .replace("", String.valueOf(z)));
        } catch (NumberFormatException e) {
            player.sendMessage(plugin.getMessages().getWithPrefix("BlockLog.TpUsage", player));
        }
    }

    /**
     * Integer division truncates at each step. For example, 5,400,000 ms is 5,400 s, then 90 min,
     * then 1 h, so the result is reported in whole hours.
     */
    private String formatTimeAgo(long ms) {
        long seconds = ms / 1000;
        if (seconds < 60) return seconds + "";
        long minutes = seconds / 60;
        if (minutes < 60) return minutes + "";
        long hours = minutes / 60;
        if (hours < 24) return hours + "";
        long days = hours / 24;
        return days + "";
    }

    /**
     * The last character is the unit (m, h, d or w) and the rest is the number. So "90m" gives
     * 5,400,000 and "2w" gives 1,209,600,000. A missing number such as "d", an unknown unit, or
     * seconds all give -1.
     */
    private long parseTime(String input) {
        if (input == null || input.isEmpty()) return -1;
        try {
            char unit = input.charAt(input.length() - 1);
            long value = Long.parseLong(input.substring(0, input.length() - 1));
            return switch (unit) {
                case 'm' -> value * 60_000L;
                case 'h' -> value * 3_600_000L;
                case 'd' -> value * 86_400_000L;
                case 'w' -> value * 604_800_000L;
                default -> -1;
            };
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Undoes one entry. A break puts the old block back with its saved state, a place removes the
     * block or puts back what it replaced, and container and hanging entries switch to their
     * earlier snapshot.
     */
    private void applyRollback(LogEntry entry) {
        World world = Bukkit.getWorld(entry.world());
        if (world == null) return;
        Block block = world.getBlockAt(entry.x(), entry.y(), entry.z());
        // Block data is captured before any edit, so syncChestHalves can tell whether a
        // double-chest half was just overwritten.
        BlockData previous = block.getBlockData();
        if (entry.action() == 0) {
            String dataStr = entry.oldBlockData();
            // These crops need farmland below them. Dirt-like ground under the crop is turned into
            // farmland first, so the restored crop is not left on plain dirt.
            if (FARMLAND_CROPS.contains(entry.blockType())) {
                Block below = block.getRelative(BlockFace.DOWN);
                Material belowType = below.getType();
                if (belowType == Material.DIRT || belowType == Material.GRASS_BLOCK || belowType == Material.COARSE_DIRT
                        || belowType == Material.ROOTED_DIRT || belowType == Material.DIRT_PATH || belowType == Material.MUD) {
                    below.setType(Material.FARMLAND, false);
                }
            }
            setBlockFromEntry(block, entry.blockType(), dataStr);
            syncChestHalves(block, previous);
            String stateData = entry.stateData();
            // Saved block state is applied one tick later, after the block itself has been set.
            // Container contents are skipped when BlockLog.RestoreContainerContents is false, but
            // other state is always applied.
            if (stateData != null && !stateData.isEmpty()) {
                boolean container = stateData.startsWith("");
                boolean restoreContents = plugin.getConfig().getBoolean("BlockLog.RestoreContainerContents", true);
                if (!container || restoreContents) {
                    Bukkit.getScheduler().runTaskLater(plugin, () -> {
                        StateSerializer.applyState(block, stateData);
                        // Putting the contents back would duplicate the items that spilled when
                        // the container was broken. So matching dropped items near the block are
                        // removed, up to the restored amounts.
                        if (container) {
                            removeDuplicatedDrops(block, StateSerializer.containerItems(stateData));
                        }
                    }, 1L);
                }
            }
        } else if (entry.action() == 1) {
            dropContainerContents(block);
            // The connected half must be found while the placed block is still there, because
            // connectedHalf reads its block data.
            Block half = connectedHalf(block);
            // No recorded previous type means the block was placed into air, so air is put back.
            if (entry.oldBlockType() == null || entry.oldBlockType().isEmpty() || "".equals(entry.oldBlockType())) {
                block.setType(Material.AIR, false);
            } else {
                setBlockFromEntry(block, entry.oldBlockType(), entry.oldBlockData());
            }
            // Removes the other half of a placed bed or door, so no half block is left behind.
            if (half != null) half.setType(Material.AIR, false);
            syncChestHalves(block, previous);
        } else if (entry.action() == 4) {
            applyContainerSnapshot(block, entry.stateData(), true);
        } else if (entry.action() == 5) {
            applyHanging(block, entry.stateData(), true);
        }
    }

    /**
     * Re-applies one entry after a rollback: breaks are removed again, places are set again, and
     * container and hanging entries switch to their later snapshot.
     */
    private void applyRestore(LogEntry entry) {
        World world = Bukkit.getWorld(entry.world());
        if (world == null) return;
        Block block = world.getBlockAt(entry.x(), entry.y(), entry.z());
        BlockData previous = block.getBlockData();
        if (entry.action() == 0) {
            if (entry.stateData() != null && entry.stateData().startsWith("") && block.getState() instanceof Sign) return;
            // Contents are dropped and cleared before the block becomes air, so they are not lost
            // with it.
            dropContainerContents(block);
            block.setType(Material.AIR, false);
            syncChestHalves(block, previous);
        } else if (entry.action() == 1) {
            setBlockFromEntry(block, entry.blockType(), entry.blockData());
            syncChestHalves(block, previous);
        } else if (entry.action() == 4) {
            applyContainerSnapshot(block, entry.stateData(), false);
        } else if (entry.action() == 5) {
            applyHanging(block, entry.stateData(), false);
        }
    }

    /**
     * Decides whether the hanging entity should exist after this step. Rollback inverts the logged
     * action and restore repeats it. So a logged placement is removed on rollback and respawned on
     * restore.
     */
    private void applyHanging(Block block, String stateData, boolean rollback) {
        // The first three characters are a marker and the rest is the encoded entity, so shorter
        // data cannot hold anything.
        if (stateData == null || stateData.length() < 3) return;
        boolean wasPlaced = stateData.startsWith("");
        String encoded = stateData.substring(3);
        boolean shouldExist = rollback ? !wasPlaced : wasPlaced;
        if (shouldExist) {
            // Any matching entity is removed before spawning, so repeated replays do not stack
            // duplicates.
            StateSerializer.removeHanging(block, encoded);
            StateSerializer.spawnHanging(block, encoded);
        } else {
            StateSerializer.removeHanging(block, encoded);
        }
    }

    // Removes nearby dropped items up to the amounts that were just put back into the container.
    private void removeDuplicatedDrops(Block block, ItemStack[] restored) {
        // The amounts per material are summed first. For example, restored stacks of 64 and 10
        // cobblestone give a budget of 74, so a nearby dropped stack of 80 is cut to 6.
        if (restored == null) return;
        Map<Material, Integer> budget = new HashMap<>();
        for (ItemStack item : restored) {
            if (item == null || item.getType() == Material.AIR) continue;
            budget.merge(item.getType(), item.getAmount(), Integer::sum);
        }
        if (budget.isEmpty()) return;
        // Searches a box reaching 6 blocks in each direction from the block's centre. Drops are
        // matched by material only.
        for (org.bukkit.entity.Entity entity : block.getWorld().getNearbyEntities(block.getLocation().add(0.5, 0.5, 0.5), 6, 6, 6)) {
            if (!(entity instanceof org.bukkit.entity.Item dropped)) continue;
            ItemStack stack = dropped.getItemStack();
            Integer left = budget.get(stack.getType());
            if (left == null || left <= 0) continue;
            int take = Math.min(left, stack.getAmount());
            budget.put(stack.getType(), left - take);
            if (take >= stack.getAmount()) dropped.remove();
            else {
                stack.setAmount(stack.getAmount() - take);
                dropped.setItemStack(stack);
            }
        }
    }

    /**
     * Replaces a container's whole inventory with one side of a two-part snapshot. before=true,
     * used by rollback, takes the first part, and restore takes the second.
     */
    private void applyContainerSnapshot(Block block, String stateData, boolean before) {
        if (stateData == null || !stateData.startsWith("")) return;
        String body = stateData.substring(3);
        // The limit of -1 keeps trailing empty parts, so an empty "after" part still yields two
        // elements.
        String[] parts = body.split("", -1);
        if (parts.length < 2) return;
        ItemStack[] items = StateSerializer.deserializeItemsForLog(before ? parts[0] : parts[1]);
        if (items == null) return;
        // getState(false) gives the live block state instead of a snapshot, so the inventory edits
        // below take effect without calling update().
        if (!(block.getState(false) instanceof org.bukkit.block.Container container)) return;
        org.bukkit.inventory.Inventory inventory = container.getInventory();
        inventory.clear();
        // Slots beyond the inventory's size are ignored, and slots that are not set stay empty
        // after the clear.
        for (int i = 0; i < items.length && i < inventory.getSize(); i++) {
            inventory.setItem(i, items[i]);
        }
    }

    /**
     * Keeps double chests consistent after a block edit. First, if the old block was half of a
     * double chest, its partner with the same facing is made single. Then, if the new block claims
     * to be a half, either its partner is paired to it or the new block is made single.
     */
    private void syncChestHalves(Block block, BlockData previous) {
        if (previous instanceof org.bukkit.block.data.type.Chest gone && gone.getType() != org.bukkit.block.data.type.Chest.Type.SINGLE) {
            Block partner = chestPartner(block, gone);
            if (partner.getBlockData() instanceof org.bukkit.block.data.type.Chest other
                    && other.getType() != org.bukkit.block.data.type.Chest.Type.SINGLE
                    && other.getFacing() == gone.getFacing()) {
                other.setType(org.bukkit.block.data.type.Chest.Type.SINGLE);
                partner.setBlockData(other, false);
            }
        }
        if (!(block.getBlockData() instanceof org.bukkit.block.data.type.Chest chest) || chest.getType() == org.bukkit.block.data.type.Chest.Type.SINGLE) {
            return;
        }
        Block partner = chestPartner(block, chest);
        // The partner must be the opposite half: a LEFT block needs a RIGHT partner, and the
        // reverse.
        org.bukkit.block.data.type.Chest.Type wanted = chest.getType() == org.bukkit.block.data.type.Chest.Type.LEFT
                ? org.bukkit.block.data.type.Chest.Type.RIGHT : org.bukkit.block.data.type.Chest.Type.LEFT;
        // The new block falls back to single if the neighbour is of another type, is not a chest,
        // faces elsewhere, or is already paired with some other chest.
        if (partner.getType() != block.getType()
                || !(partner.getBlockData() instanceof org.bukkit.block.data.type.Chest other)
                || other.getFacing() != chest.getFacing()
                || (other.getType() != org.bukkit.block.data.type.Chest.Type.SINGLE && other.getType() != wanted)) {
            chest.setType(org.bukkit.block.data.type.Chest.Type.SINGLE);
            block.setBlockData(chest, false);
        } else if (other.getType() != wanted) {
            other.setType(wanted);
            partner.setBlockData(other, false);
        }
    }

    /**
     * Finds the neighbour that would form a double chest. For a LEFT half it lies clockwise of the
     * facing; for example, facing NORTH, it is the EAST neighbour.
     */
    private Block chestPartner(Block block, org.bukkit.block.data.type.Chest chest) {
        BlockFace facing = chest.getFacing();
        BlockFace side = chest.getType() == org.bukkit.block.data.type.Chest.Type.LEFT
                ? clockwise(facing) : counterClockwise(facing);
        return block.getRelative(side);
    }

    /**
     * Rotates only the four horizontal faces and returns any other face unchanged.
     */
    private BlockFace clockwise(BlockFace face) {
        return switch (face) {
            case NORTH -> BlockFace.EAST;
            case EAST -> BlockFace.SOUTH;
            case SOUTH -> BlockFace.WEST;
            case WEST -> BlockFace.NORTH;
            default -> face;
        };
    }

    /**
     * Three clockwise turns, so NORTH goes through EAST and SOUTH and ends at WEST.
     */
    private BlockFace counterClockwise(BlockFace face) {
        return clockwise(clockwise(clockwise(face)));
    }

    /**
     * Material names compared with the logged block type strings, not with Material values.
     */
    private static final Set<String> FARMLAND_CROPS = Set.of("WHEAT", "CARROTS", "POTATOES", "BEETROOTS",
            "MELON_STEM", "PUMPKIN_STEM", "ATTACHED_MELON_STEM", "ATTACHED_PUMPKIN_STEM",
            "TORCHFLOWER_CROP", "PITCHER_CROP");

    /**
     * Spills a container's contents as item drops and then empties it. For chests, only this
     * block's own inventory is used, so removing one half of a double chest drops only that half's
     * items.
     */
    private void dropContainerContents(Block block) {
        if (!(block.getState() instanceof org.bukkit.block.Container container)) return;
        org.bukkit.inventory.Inventory inv = container instanceof org.bukkit.block.Chest chest
                ? chest.getBlockInventory()
                : container.getInventory();
        for (ItemStack item : inv.getContents()) {
            if (item != null && item.getType() != Material.AIR) {
                block.getWorld().dropItemNaturally(block.getLocation().add(0.5, 0.5, 0.5), item.clone());
            }
        }
        inv.clear();
    }

    /**
     * Returns the second block of a two-block structure, or null. A bed head's foot lies opposite
     * its facing, and a foot's head lies in the facing direction. Other two-part blocks pair with
     * the block above or below. Slabs, stairs and trapdoors are excluded because they are single
     * blocks, and a neighbour of another type also gives null.
     */
    private Block connectedHalf(Block block) {
        BlockData data = block.getBlockData();
        if (data instanceof org.bukkit.block.data.type.Bed bed) {
            BlockFace face = bed.getPart() == org.bukkit.block.data.type.Bed.Part.HEAD
                    ? bed.getFacing().getOppositeFace() : bed.getFacing();
            Block other = block.getRelative(face);
            return other.getType() == block.getType() ? other : null;
        }
        if (data instanceof org.bukkit.block.data.Bisected bisected
                && !(data instanceof org.bukkit.block.data.type.Slab)
                && !(data instanceof org.bukkit.block.data.type.Stairs)
                && !(data instanceof org.bukkit.block.data.type.TrapDoor)) {
            BlockFace dir = bisected.getHalf() == org.bukkit.block.data.Bisected.Half.BOTTOM ? BlockFace.UP : BlockFace.DOWN;
            Block other = block.getRelative(dir);
            return other.getType() == block.getType() ? other : null;
        }
        return null;
    }

    /**
     * An unknown material name leaves the block unchanged. Otherwise the type is set without
     * physics, and then the saved data string is applied. If that string cannot be parsed, the
     * block keeps its default state.
     */
    private void setBlockFromEntry(Block block, String type, String data) {
        Material mat;
        try {
            mat = Material.valueOf(type);
            block.setType(mat, false);
        } catch (IllegalArgumentException ignored) {
            return;
        }
        if (data == null || data.isEmpty()) return;
        try {
            BlockData blockData = Bukkit.createBlockData(data);
            block.setBlockData(blockData, false);
        } catch (IllegalArgumentException ignored) {}
    }

    private String color(String text) {
        return text.replace("&", "");
    }

    /**
     * Returns the field itself, not a copy, so changes made through it turn inspect mode on or off
     * directly.
     */
    public Set<UUID> getInspecting() {
        return inspecting;
    }
}
