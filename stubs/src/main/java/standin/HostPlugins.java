// Stand-in server's host plug-ins: Vault, PlaceholderAPI and ProtocolLib count as enabled
// plug-ins of the server (their APIs are stand-ins of their own).
package standin;

import org.bukkit.plugin.java.JavaPlugin;

public final class HostPlugins {
    private HostPlugins() {
    }

    /** A host plug-in with nothing of its own to start. */
    public static class Host extends JavaPlugin {
    }

    public static void install(StandinServer server) {
    }
}
