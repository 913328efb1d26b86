// Stand-in for Bukkit's Statistic: the counters a player's statistics keep (block and item ones per material).
package org.bukkit;

public enum Statistic {
    DEATHS, MOB_KILLS, PLAYER_KILLS, PLAY_ONE_MINUTE, MINE_BLOCK(true), USE_ITEM(true);

    private final boolean perMaterial;

    Statistic() {
        this(false);
    }

    Statistic(boolean perMaterial) {
        this.perMaterial = perMaterial;
    }

    /** Whether the statistic counts per block or item (MINE_BLOCK, USE_ITEM). */
    public boolean isSubstatistic() {
        return perMaterial;
    }
}
