// Stand-in server's host plug-ins: Vault, PlaceholderAPI, ProtocolLib and LuckPerms count as enabled
// plug-ins of the server (their APIs are stand-ins of their own); PlaceholderAPI's `papi parse` and
// LuckPerms' `lp user` are their console commands.
package standin;

import java.util.Arrays;
import java.util.Locale;

import com.comphenix.protocol.ProtocolLibrary;
import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class HostPlugins {
    private HostPlugins() {
    }

    /** A host plug-in with nothing of its own to start. */
    public static class Host extends JavaPlugin {
    }

    public static void install(StandinServer server) {
        server.addHostPlugin(new Host(), "Vault", "1.7");
        Host papi = new Host();
        server.addHostPlugin(papi, "PlaceholderAPI", "2.11");
        server.addHostPlugin(new ProtocolLibrary(server.packets), "ProtocolLib", "5.3");
        Host luckPerms = new Host();
        server.addHostPlugin(luckPerms, "LuckPerms", "5.4");
        command(server, papi, "papi", "placeholderapi.admin", (sender, cmd, label, a) -> {
            if (a.length < 3 || !a[0].equalsIgnoreCase("parse")) {
                sender.sendMessage("Usage: /papi parse <player> <text>");
                return true;
            }
            // "me" is looked up here as a player name, while PlaceholderAPI's own parse command
            // takes it to mean the sender.
            Player p = server.getPlayerExact(a[1]);
            if (p == null) sender.sendMessage(a[1] + " is not online");
            else sender.sendMessage(PlaceholderAPI.setPlaceholders(p, String.join(" ", Arrays.copyOfRange(a, 2, a.length))));
            return true;
        });
        // lp user <name> permission set|unset <node> [true|false]
        command(server, luckPerms, "lp", "luckperms.user.permission", (sender, cmd, label, a) -> {
            if (a.length < 5 || !a[0].equalsIgnoreCase("user") || !a[2].equalsIgnoreCase("permission")
                    || !(a[3].equalsIgnoreCase("set") || a[3].equalsIgnoreCase("unset"))) {
                sender.sendMessage("[LP] Usage: /lp user <user> permission set|unset <node> [true|false]");
                return true;
            }
            StandinPlayer user = server.known(a[1]);
            String node = a[4].toLowerCase(Locale.ROOT);
            if (a[3].equalsIgnoreCase("set")) {
                boolean value = a.length < 6 || Boolean.parseBoolean(a[5]);
                user.permissions.put(node, value);
                sender.sendMessage("[LP] Set " + node + " to " + value + " for " + user.getName() + ".");
            } else if (user.permissions.remove(node) != null) {
                sender.sendMessage("[LP] Unset " + node + " for " + user.getName() + ".");
            } else {
                sender.sendMessage("[LP] " + user.getName() + " does not have " + node + " set.");
            }
            return true;
        });
    }

    private static void command(StandinServer server, JavaPlugin owner, String name, String permission, CommandExecutor executor) {
        PluginCommand cmd = new PluginCommand(name, owner);
        cmd.setPermission(permission);
        cmd.setExecutor(executor);
        server.getCommandMap().register(owner.getName().toLowerCase(Locale.ROOT), cmd);
    }
}
