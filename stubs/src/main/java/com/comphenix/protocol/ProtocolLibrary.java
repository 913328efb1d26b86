// Stand-in for ProtocolLib's plug-in class: the host plug-in that hands out the protocol manager.
package com.comphenix.protocol;

import org.bukkit.plugin.java.JavaPlugin;

public class ProtocolLibrary extends JavaPlugin {
    private static ProtocolManager manager;

    public ProtocolLibrary(ProtocolManager manager) {
        ProtocolLibrary.manager = manager;
    }

    public static ProtocolManager getProtocolManager() {
        return manager;
    }
}
