// Stand-in for Bukkit's BukkitObjectOutputStream: writes objects (items) as java.io serialization.
package org.bukkit.util.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class BukkitObjectOutputStream extends ObjectOutputStream {
    /**
     * Unlike Bukkit's stream, it replaces no objects while writing.
     */
    public BukkitObjectOutputStream(OutputStream out) throws IOException {
        super(out);
    }
}
