// Stand-in for Bukkit's Chest block data: a single chest or the left or right half of a double chest.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Directional;

public interface Chest extends Directional {
    enum Type { SINGLE, LEFT, RIGHT }

    Type getType();

    void setType(Type type);
}
