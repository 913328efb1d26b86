/*
 * Maps a Minecraft network protocol number to a readable game version label from a fixed table
 * that a static block fills once. One number may stand for several releases, shown joined by
 * slashes.
 */
package de.pririlor.muteessentials.utils;

import java.util.HashMap;
import java.util.Map;

public class ProtocolVersions {

    private static final Map<Integer, String> VERSIONS = new HashMap<>();

    static {
        VERSIONS.put(776, "26.1.2");
        VERSIONS.put(775, "26.1.1");
        VERSIONS.put(774, "26.1");
        VERSIONS.put(773, "26");
        VERSIONS.put(772, "1.21.8");
        VERSIONS.put(771, "1.21.6/1.21.7");
        VERSIONS.put(770, "1.21.5");
        VERSIONS.put(769, "1.21.4");
        VERSIONS.put(768, "1.21.2/1.21.3");
        VERSIONS.put(767, "1.21/1.21.1");
        VERSIONS.put(766, "1.20.5/1.20.6");
        VERSIONS.put(765, "1.20.3/1.20.4");
        VERSIONS.put(764, "1.20.2");
        VERSIONS.put(763, "1.20/1.20.1");
        VERSIONS.put(762, "1.19.4");
        VERSIONS.put(761, "1.19.3");
        VERSIONS.put(760, "1.19/1.19.1/1.19.2");
    }

    public static String getVersion(int protocol) {
        // Numbers outside the table fall back to a label holding the number, so 123 gives "Unknown
        // (123)" and null is never returned.
        return VERSIONS.getOrDefault(protocol, "Unknown (" + protocol + ")");
    }
}
