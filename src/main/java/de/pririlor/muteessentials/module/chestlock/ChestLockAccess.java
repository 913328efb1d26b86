/*
 * Decides from a lock record whether a player may use or change a locked container, and checks
 * whether two players share a team.
 */
package de.pririlor.muteessentials.module.chestlock;

import de.pririlor.muteessentials.MuteEssentials;

import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * Who may use or change a locked container. A trust lookup can throw
 * ChestLockDatabase.LookupFailedException.
 */
public class ChestLockAccess {

    private final MuteEssentials plugin;
    private final ChestLockDatabase database;

    public ChestLockAccess(MuteEssentials plugin, ChestLockDatabase database) {
        this.plugin = plugin;
        this.database = database;
    }

    /** Opening and using: the owner, anyone on a public lock, and trusted players. */
    public boolean canAccess(Player player, ChestLockDatabase.ChestLock lock) {
        // The owner and public checks run first. The trust lookup, and any LookupFailedException
        // it throws, happens only for other players on private locks.
        return canModify(player, lock) || lock.isPublic() || database.isTrusted(lock.id(), player.getUniqueId());
    }

    /** Breaking the container and changing its trust: the owner only. */
    public boolean canModify(Player player, ChestLockDatabase.ChestLock lock) {
        return player.getUniqueId().equals(lock.ownerUuid());
    }

    /** Whether both players are leader, officer or member of the same team. */
    public boolean sameTeam(UUID first, UUID second) {
        // Only the first player's clan is looked up, then the second player is checked for
        // membership in it. If the first has no clan, the result is false.
        String clan = plugin.getTeamGUI().findClan(first.toString());
        return clan != null && plugin.getTeamClaimManager().isMember(second.toString(), clan);
    }
}
