// Stand-in for Bukkit's Bed block data: one of a bed's two parts.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Directional;

public interface Bed extends Directional {
    enum Part { HEAD, FOOT }

    Part getPart();

    void setPart(Part part);
}
