// Stand-in for Bukkit's Sound: the sounds the plug-in plays.
package org.bukkit;

public enum Sound {
    BLOCK_NOTE_BLOCK_BASS, BLOCK_NOTE_BLOCK_HAT, BLOCK_NOTE_BLOCK_IRON_XYLOPHONE, ENTITY_ENDERMAN_TELEPORT,
    ENTITY_PLAYER_LEVELUP
}
