// Stand-in server's outgoing packets that pass through the ProtocolLib stand-in's listeners:
// PLAYER_INFO (on join and on show) and the login DISCONNECT of a refused login.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.PropertyMap;

public class Packets implements ProtocolManager {
    /** The protocol version of the server's Minecraft version (1.21.4). */
    public static final int PROTOCOL = 769;
    private final StandinServer server;
    private final List<PacketAdapter> adapters = new CopyOnWriteArrayList<>();

    /** One player of a PLAYER_INFO packet. */
    public record Entry(UUID profileId, GameProfile profile, boolean listed, int latency) {
    }

    /** The PLAYER_INFO packet: the players it adds to the viewer's tab list. */
    public static final class PlayerInfo {
        private List<Entry> entries;

        PlayerInfo(List<Entry> entries) {
            this.entries = entries;
        }
    }

    /** The login-phase DISCONNECT packet: the reason as a chat component. */
    public static final class LoginDisconnect {
        private JsonElement reason;

        LoginDisconnect(JsonElement reason) {
            this.reason = reason;
        }
    }

    Packets(StandinServer server) {
        this.server = server;
    }

    @Override
    public void addPacketListener(PacketAdapter listener) {
        adapters.add(listener);
    }

    /** Passes a packet through the listeners of enabled plug-ins; false when one cancelled it. */
    private boolean send(StandinPlayer to, PacketContainer packet) {
        PacketEvent event = new PacketEvent(packet, to);
        List<PacketAdapter> order = new ArrayList<>();
        for (PacketAdapter a : adapters) if (a.listensTo(packet.getType()) && a.getPlugin().isEnabled()) order.add(a);
        order.sort(Comparator.comparing(PacketAdapter::getPriority));
        for (PacketAdapter a : order) {
            try {
                a.onPacketSending(event);
            } catch (Throwable t) {
                server.getLogger().log(Level.SEVERE, "[ProtocolLib] " + a.getPlugin().getName() + " failed on " + packet.getType(), t);
            }
        }
        return !event.isCancelled();
    }

    /** Tells a viewer about players; prints the name the viewer receives for each. */
    public void playerInfo(StandinPlayer viewer, List<StandinPlayer> about) {
        List<Entry> entries = new ArrayList<>();
        for (StandinPlayer p : about) {
            entries.add(new Entry(p.getUniqueId(), new GameProfile(p.getUniqueId(), p.getName(), new PropertyMap()), true, 0));
        }
        PlayerInfo info = new PlayerInfo(entries);
        if (!send(viewer, new PacketContainer(PacketType.Play.Server.PLAYER_INFO, info))) return;
        for (Entry e : info.entries) {
            String real = server.getOfflinePlayer(e.profileId()).getName();
            viewer.receive("playerinfo", real + " as " + e.profile().name());
        }
    }

    /** A join: the others who see the joiner learn of it, and the joiner of everyone it sees. */
    void join(StandinPlayer joiner) {
        List<StandinPlayer> seen = new ArrayList<>();
        for (org.bukkit.entity.Player o : server.getOnlinePlayers()) {
            StandinPlayer other = (StandinPlayer) o;
            if (other != joiner && other.canSee(joiner)) playerInfo(other, List.of(joiner));
            if (joiner.canSee(other)) seen.add(other);
        }
        playerInfo(joiner, seen);
    }

    /** The login DISCONNECT with the given text; returns the text the player receives, null if cancelled. */
    String disconnect(StandinPlayer p, String message) {
        JsonObject reason = new JsonObject();
        reason.addProperty("text", message == null ? "" : message);
        LoginDisconnect packet = new LoginDisconnect(reason);
        if (!send(p, new PacketContainer(PacketType.Login.Server.DISCONNECT, packet))) return null;
        return text(packet.reason);
    }

    /** A chat component's text: its text or translation key, then its extra parts. */
    static String text(JsonElement e) {
        if (e == null || e.isJsonNull()) return "";
        if (e.isJsonPrimitive()) return e.getAsString();
        StringBuilder sb = new StringBuilder();
        if (e.isJsonArray()) {
            for (JsonElement part : e.getAsJsonArray()) sb.append(text(part));
            return sb.toString();
        }
        JsonObject o = e.getAsJsonObject();
        if (o.has("text")) sb.append(o.get("text").getAsString());
        else if (o.has("translate")) sb.append(o.get("translate").getAsString());
        if (o.has("extra")) sb.append(text(o.get("extra")));
        return sb.toString();
    }
}
