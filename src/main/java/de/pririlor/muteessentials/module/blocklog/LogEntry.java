/*
 * An immutable record of one logged block change: when it happened, who did it, the action code,
 * the world position, and the block type before and after. It can also carry block data and
 * serialized state text.
 */
package de.pririlor.muteessentials.module.blocklog;

/**
 * One row of the block log. Action codes: 0 break (also a sign edit), 1 place, 2 interact or
 * hopper transfer, 3 death, 4 container change, 5 hanging entity.
 */
public record LogEntry(long timestamp, String playerUuid, String playerName, int action, String world,
                       int x, int y, int z, String blockType, String oldBlockType,
                       String blockData, String oldBlockData, String stateData) {

    /**
     * An entry without block data or state; those are stored as empty strings.
     */
    public LogEntry(long timestamp, String playerUuid, String playerName, int action, String world,
                    int x, int y, int z, String blockType, String oldBlockType) {
        this(timestamp, playerUuid, playerName, action, world, x, y, z, blockType, oldBlockType, "", "", "");
    }
}
