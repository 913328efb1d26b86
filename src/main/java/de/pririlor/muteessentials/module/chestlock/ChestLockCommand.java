/*
 * Handles the chest-lock commands for players, dispatching on the registered command name so
 * aliases behave like the main name. Trust commands look up the named player asynchronously and
 * store a timed pending request with the listener. The other commands find the looked-at
 * container, ask the listener whether it can be protected and which lock covers it, and change
 * lock rows in the database. A LookupFailedException from those steps becomes one unavailable
 * message.
 */
package de.pririlor.muteessentials.module.chestlock;

import de.pririlor.muteessentials.MuteEssentials;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * /lock, /unlock and /lockinfo act on the container the player looks at. /trust and /untrust arm
 * a request that the player's next right-click on a container carries out (ChestLockListener).
 */
public class ChestLockCommand implements CommandExecutor, TabCompleter {

    /** How far away the looked-at container may be. */
    private static final int TARGET_RANGE = 5;
    /**
     * A pending click lasts 30 seconds. The same value divided by 1000 fills %SECONDS%, so the
     * message shows 30.
     */
    private static final long PENDING_TIMEOUT_MS = 30_000L;

    private final MuteEssentials plugin;
    private final ChestLockDatabase database;
    private final ChestLockListener listener;

    public ChestLockCommand(MuteEssentials plugin, ChestLockDatabase database, ChestLockListener listener) {
        this.plugin = plugin;
        this.database = database;
        this.listener = listener;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // Console senders are refused, because every command needs a target block or a later
        // click.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getMessages().getWithPrefix("General.OnlyPlayers"));
            return true;
        }
        String name = command.getName().toLowerCase();

        if (name.equals("trust") || name.equals("untrust")) {
            boolean trust = name.equals("trust");
            if (args.length != 1) {
                player.sendMessage(plugin.getMessages().getWithPrefix(trust ? "ChestLock.TrustUsage" : "ChestLock.UntrustUsage", player));
                return true;
            }
            // The lookup may finish later, so the callback checks the player is still online
            // before sending messages or storing the request.
            plugin.resolveOfflinePlayerAsync(args[0], target -> {
                if (!player.isOnline()) return;
                // A player who has never joined and is not online counts as unknown, whatever the
                // name resolved to.
                if (!target.hasPlayedBefore() && !target.isOnline()) {
                    player.sendMessage(plugin.getMessages().getWithPrefix("General.PlayerNotFound", player));
                    return;
                }
                // getName can be null, in which case the name as typed is shown instead.
                String targetName = target.getName() != null ? target.getName() : args[0];
                // The request stores an absolute deadline, the current time plus 30 seconds,
                // rather than a duration.
                listener.setPending(player.getUniqueId(), new ChestLockListener.Pending(
                        trust ? ChestLockListener.PendingAction.TRUST : ChestLockListener.PendingAction.UNTRUST,
                        target.getUniqueId(), targetName, System.currentTimeMillis() + PENDING_TIMEOUT_MS));
                player.sendMessage(plugin.getMessages().getWithPrefix(trust ? "ChestLock.ClickToTrust" : "ChestLock.ClickToUntrust", player)
                        .replace("%PLAYER%", targetName)
                        .replace("%SECONDS%", String.valueOf(PENDING_TIMEOUT_MS / 1000)));
            });
            return true;
        }

        // Null when no block is hit within 5 blocks.
        Block block = player.getTargetBlockExact(TARGET_RANGE);
        if (block == null || !listener.isProtectable(block)) {
            player.sendMessage(plugin.getMessages().getWithPrefix("ChestLock.LookAtChest", player));
            return true;
        }
        try {
            switch (name) {
                case "lock" -> lock(player, block);
                case "unlock" -> unlock(player, block);
                // Any command other than lock and unlock, such as /lockinfo, shows the owner.
                default -> info(player, block);
            }
        } catch (ChestLockDatabase.LookupFailedException e) {
            player.sendMessage(plugin.getMessages().getWithPrefix("ChestLock.Unavailable", player));
        }
        return true;
    }

    private void lock(Player player, Block block) {
        ChestLockDatabase.ChestLock lock = listener.getLockForBlock(block);
        if (lock != null) {
            player.sendMessage(plugin.getMessages().getWithPrefix("ChestLock.AlreadyLocked", player)
                    .replace("%OWNER%", lock.ownerName()));
            return;
        }
        // The same cap as for locking on placement (0 = unlimited).
        int max = plugin.getConfig().getInt("ChestLock.MaxLocksPerPlayer", 0);
        // The count query runs only when a cap is set and the player lacks the bypass permission.
        // For example, with a cap of 3, a player who already owns 3 locks is refused.
        if (max > 0 && !player.hasPermission("muteessentials.chestlock.unlimited")
                && database.countLocks(player.getUniqueId()) >= max) {
            player.sendMessage(plugin.getMessages().getWithPrefix("ChestLock.LimitReached", player)
                    .replace("%MAX%", String.valueOf(max)));
            return;
        }
        // Both halves of a double chest are locked together.
        boolean stored = database.createLock(block.getWorld().getName(), block.getX(), block.getY(), block.getZ(),
                player.getUniqueId(), player.getName());
        Block neighbor = listener.findDoubleChestNeighbor(block);
        if (neighbor != null) {
            // The &= keeps stored true only if both the block and its neighbour were written. If
            // either write fails, LockFailed is shown.
            stored &= database.createLock(neighbor.getWorld().getName(), neighbor.getX(), neighbor.getY(),
                    neighbor.getZ(), player.getUniqueId(), player.getName());
        }
        player.sendMessage(plugin.getMessages().getWithPrefix(stored ? "ChestLock.AutoLocked" : "ChestLock.LockFailed", player));
    }

    private void unlock(Player player, Block block) {
        ChestLockDatabase.ChestLock lock = listener.getLockForBlock(block);
        if (lock == null) {
            player.sendMessage(plugin.getMessages().getWithPrefix("ChestLock.NotLocked", player));
            return;
        }
        if (!listener.getAccess().canModify(player, lock)) {
            player.sendMessage(plugin.getMessages().getWithPrefix("ChestLock.NotOwner", player)
                    .replace("%OWNER%", lock.ownerName()));
            return;
        }
        // Both halves of a double chest are unlocked together.
        removeOwnLock(player, block);
        Block neighbor = listener.findDoubleChestNeighbor(block);
        // removeOwnLock looks each half up by itself and deletes only a lock this player owns. A
        // half locked by someone else stays locked.
        if (neighbor != null) removeOwnLock(player, neighbor);
        player.sendMessage(plugin.getMessages().getWithPrefix("ChestLock.Unlocked", player));
    }

    private void removeOwnLock(Player player, Block block) {
        ChestLockDatabase.ChestLock own = database.getLock(block.getWorld().getName(), block.getX(), block.getY(), block.getZ());
        // A half with no lock row is skipped, so unlocking a double chest where only one half was
        // locked still succeeds.
        if (own != null && listener.getAccess().canModify(player, own)) database.removeLock(own.id());
    }

    private void info(Player player, Block block) {
        ChestLockDatabase.ChestLock lock = listener.getLockForBlock(block);
        if (lock == null) {
            player.sendMessage(plugin.getMessages().getWithPrefix("ChestLock.NotLocked", player));
            return;
        }
        player.sendMessage(plugin.getMessages().getWithPrefix("ChestLock.Info", player)
                .replace("%OWNER%", lock.ownerName()));
    }

    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        List<String> completions = new ArrayList<>();
        String name = command.getName().toLowerCase();
        // Suggestions are given only for the single name argument of trust and untrust. Returning
        // an empty list rather than null keeps Bukkit from offering its default player names.
        if (args.length == 1 && (name.equals("trust") || name.equals("untrust"))) {
            String prefix = args[0].toLowerCase();
            for (Player online : Bukkit.getOnlinePlayers()) {
                // The match ignores case, but each suggestion keeps the player's real spelling.
                if (online.getName().toLowerCase().startsWith(prefix)) completions.add(online.getName());
            }
        }
        return completions;
    }
}
