// Stand-in server's console: holds every permission; what it receives goes to the log.
package standin;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.Server;
import org.bukkit.command.ConsoleCommandSender;

public class StandinConsole implements ConsoleCommandSender {
    private final StandinServer server;

    StandinConsole(StandinServer server) {
        this.server = server;
    }

    @Override
    public void sendMessage(String message) {
        for (String line : message.split("\n", -1)) server.print("[console] " + StandinServer.plain(line));
    }

    @Override
    public void sendMessage(Component message) {
        sendMessage(LegacyComponentSerializer.legacySection().serialize(message));
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean hasPermission(String permission) {
        // Every node gives true here, even one whose registered default is false, which Bukkit's
        // console would be denied.
        return true;
    }

    @Override
    public boolean isOp() {
        return true;
    }

    @Override
    public Server getServer() {
        return server;
    }
}
