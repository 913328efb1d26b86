// Stand-in for Bukkit's Art: the motifs a painting can show (a few of the game's).
package org.bukkit;

import java.util.Locale;

public enum Art implements Keyed {
    KEBAB, AZTEC, ALBAN, AZTEC2, BOMB, PLANT, WASTELAND, POOL, COURBET, SEA, SUNSET, CREEBET;

    @Override
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }
}
