// Stand-in server's player: one object per known player, online or offline; what it receives
// is printed as "[-> name] text".
package standin;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.Server;
import org.bukkit.entity.Player;

public class StandinPlayer implements Player {
    final StandinServer server;
    private final String name;
    private final UUID uuid;
    final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    volatile boolean op;
    volatile boolean online;
    long firstPlayed;
    long lastSeen;
    String locale = "en_us";
    InetSocketAddress address = new InetSocketAddress("127.0.0.1", 25565);
    int protocol;
    org.bukkit.Location location = new org.bukkit.Location(null, 0.5, 65, 0.5);
    private String displayName;
    private String listName;

    StandinPlayer(StandinServer server, String name) {
        this.server = server;
        this.name = name;
        this.uuid = offlineId(name);
        this.displayName = name;
        this.listName = name;
    }

    /** The UUID an offline-mode server gives a name. */
    public static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** Prints what this player receives. */
    public void receive(String kind, String text) {
        for (String line : text.split("\n", -1)) {
            server.print("[-> " + name + "] " + (kind == null ? "" : "[" + kind + "] ") + StandinServer.plain(line));
        }
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    @Override
    public boolean hasPlayedBefore() {
        return firstPlayed > 0;
    }

    @Override
    public long getFirstPlayed() {
        return firstPlayed;
    }

    @Override
    public long getLastSeen() {
        return online ? System.currentTimeMillis() : lastSeen;
    }

    @Override
    public Player getPlayer() {
        return online ? this : null;
    }

    @Override
    public org.bukkit.Location getLocation() {
        return location.clone();
    }

    @Override
    public org.bukkit.World getWorld() {
        return location.getWorld();
    }

    @Override
    public boolean teleport(org.bukkit.Location to) {
        location = to.clone();
        return true;
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public void sendMessage(String message) {
        if (online) receive(null, message);
    }

    @Override
    public void sendMessage(Component message) {
        if (online) receive(null, LegacyComponentSerializer.legacySection().serialize(message));
    }

    @Override
    public boolean hasPermission(String node) {
        Boolean explicit = permissions.get(node.toLowerCase());
        if (explicit != null) return explicit;
        String def = server.getPluginManager().permissionDefaults.get(node);
        if (def == null) return op;
        return switch (def) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "!op", "notop" -> !op;
            default -> op;
        };
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public void setDisplayName(String name) {
        this.displayName = name == null ? this.name : name;
    }

    @Override
    public String getPlayerListName() {
        return listName;
    }

    @Override
    public void setPlayerListName(String name) {
        this.listName = name == null ? this.name : name;
        server.print("[tab] " + this.name + " is listed as " + StandinServer.plain(this.listName));
    }

    @Override
    public InetSocketAddress getAddress() {
        return address;
    }

    @Override
    public String getLocale() {
        return locale;
    }

    @Override
    public void kickPlayer(String message) {
        if (!online) return;
        receive("kick", message == null ? "" : message);
        server.quit(this);
    }

    @Override
    public boolean performCommand(String commandLine) {
        return server.getCommandMap().dispatch(this, commandLine);
    }

    @Override
    public void chat(String message) {
        server.chat(this, message);
    }

    @Override
    public String toString() {
        return "StandinPlayer{name=" + name + "}";
    }
}
