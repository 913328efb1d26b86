// Stand-in server's player-side "@" verbs: inventory clicks and views, items in hand, moves,
// damage and death, client brand and channels, advancements, server-list pings, tab completion,
// scoreboard views.
package standin;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerRegisterChannelEvent;
import org.bukkit.event.server.ServerListPingEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.messaging.PluginMessageListener;

public final class PlayerActions {
    private PlayerActions() {
    }

    static void register(StandinServer s) {
        s.actions.put("click", (server, a) -> click(server.online(a[0]), Integer.parseInt(a[1]), a.length > 2 ? a[2] : ""));
        s.actions.put("close", (server, a) -> {
            StandinPlayer p = server.online(a[0]);
            if (p.view == null) throw new IllegalArgumentException(a[0] + " has no inventory open");
            p.closeView(false);
        });
        s.actions.put("view", (server, a) -> view(server, server.online(a[0])));
        s.actions.put("board", (server, a) -> board(server, server.online(a[0])));
        s.actions.put("hold", (server, a) -> {
            StandinPlayer p = server.online(a[0]);
            Material m = Material.matchMaterial(a[1]);
            if (m == null) throw new IllegalArgumentException("unknown material " + a[1]);
            p.inventory.setItemInMainHand(new ItemStack(m, a.length > 2 ? Integer.parseInt(a[2]) : 1));
            server.print("[hold] " + p.getName() + " holds " + describe(p.inventory.getItemInMainHand()));
        });
        s.actions.put("move", (server, a) -> {
            StandinPlayer p = server.online(a[0]);
            World w = a.length > 4 ? server.getWorld(a[4]) : p.getWorld();
            if (w == null) throw new IllegalArgumentException("unknown world " + a[4]);
            Location from = p.getLocation();
            Location to = new Location(w, Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]), from.getYaw(), from.getPitch());
            PlayerMoveEvent event = new PlayerMoveEvent(p, from, to);
            server.getPluginManager().callEvent(event);
            if (!event.isCancelled() && event.getTo() != null) p.location = event.getTo().clone();
            Location at = p.location;
            server.print("[move] " + p.getName() + (event.isCancelled() ? " stays at " : " at ") + at.getWorld().getName()
                    + " " + at.getX() + " " + at.getY() + " " + at.getZ());
        });
        s.actions.put("damage", (server, a) -> {
            StandinPlayer victim = server.online(a[0]);
            StandinPlayer attacker = server.online(a[1]);
            EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(attacker, victim, Double.parseDouble(a[2]));
            server.getPluginManager().callEvent(event);
            if (event.isCancelled()) {
                server.print("[damage] " + victim.getName() + " is not hurt");
                return;
            }
            // The damage left after listeners comes off health in full in this stub, unlike the
            // game, where armour, resistance and absorption still reduce what the victim loses.
            victim.health = Math.max(0, victim.health - event.getDamage());
            server.print("[damage] " + victim.getName() + " has " + victim.health + " health");
            if (victim.health == 0) victim.die(attacker);
        });
        s.actions.put("die", (server, a) -> server.online(a[0]).die(null));
        s.actions.put("brand", (server, a) -> {
            StandinPlayer p = server.online(a[0]);
            p.brand = CoreActions.rest(a, 1);
            byte[] text = p.brand.getBytes(StandardCharsets.UTF_8);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (int v = text.length; ; v >>>= 7) {
                if ((v & ~0x7F) == 0) {
                    bytes.write(v);
                    break;
                }
                bytes.write(v & 0x7F | 0x80);
            }
            bytes.writeBytes(text);
            deliver(server, p, "minecraft:brand", bytes.toByteArray());
        });
        s.actions.put("channel", (server, a) -> {
            StandinPlayer p = server.online(a[0]);
            p.channels.add(a[1]);
            server.getPluginManager().callEvent(new PlayerRegisterChannelEvent(p, a[1]));
        });
        s.actions.put("advance", (server, a) -> {
            StandinPlayer p = server.online(a[0]);
            // Every advancement gets the same "has made the advancement" text in this stub and is
            // broadcast unless a listener clears the message, unlike the game, which words
            // challenges and goals differently and announces only when the announceAdvancements
            // game rule is on.
            PlayerAdvancementDoneEvent event = new PlayerAdvancementDoneEvent(p,
                    Component.text(p.getName() + " has made the advancement [" + a[1] + "]"));
            server.getPluginManager().callEvent(event);
            if (event.message() != null) server.broadcastMessage(LegacyComponentSerializer.legacySection().serialize(event.message()));
        });
        s.actions.put("ping", (server, a) -> {
            ServerListPingEvent event = new ServerListPingEvent("A Minecraft Server", server.getOnlinePlayers().size(), server.getMaxPlayers());
            server.getPluginManager().callEvent(event);
            for (String line : event.getMotd().split("\n", -1)) server.print("[ping] motd: " + StandinServer.plain(line));
            server.print("[ping] players: " + event.getNumPlayers() + "/" + event.getMaxPlayers());
        });
        s.actions.put("tab", (server, a) -> {
            StandinPlayer p = server.online(a[0]);
            String line = CoreActions.rest(a, 1);
            if (line.startsWith("/")) line = line.substring(1);
            List<String> out = new ArrayList<>();
            String[] parts = line.split(" ", -1);
            // The @ line loses trailing spaces, so a bare known command completes its first argument.
            if (parts.length == 1 && server.getCommandMap().getCommand(parts[0]) != null) parts = new String[] {parts[0], ""};
            if (parts.length == 1) {
                for (Map.Entry<String, Command> e : server.getCommandMap().getKnownCommands().entrySet()) {
                    String perm = e.getValue().getPermission();
                    if (e.getKey().startsWith(parts[0].toLowerCase(Locale.ROOT)) && (perm == null || perm.isEmpty() || p.hasPermission(perm))) {
                        out.add("/" + e.getKey());
                    }
                }
            } else {
                Command command = server.getCommandMap().getCommand(parts[0]);
                if (command != null) out.addAll(command.tabComplete(p, parts[0], Arrays.copyOfRange(parts, 1, parts.length)));
            }
            p.receive("tab", String.join(", ", out));
        });
    }

    /** The pre-login event on a thread of its own, as a connection's thread fires it; the kick text if refused, else null. */
    static String preLogin(StandinServer server, String name, InetAddress address) {
        AsyncPlayerPreLoginEvent event = new AsyncPlayerPreLoginEvent(name, address);
        Thread t = new Thread(() -> server.getPluginManager().callEvent(event), "User Authenticator");
        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return event.getLoginResult() == AsyncPlayerPreLoginEvent.Result.ALLOWED ? null : event.getKickMessage();
    }

    /** Hands a plugin message from the player's client to the listeners registered on the channel. */
    static void deliver(StandinServer server, StandinPlayer p, String channel, byte[] message) {
        for (Map.Entry<String, PluginMessageListener> e : new ArrayList<>(server.getPluginManager().channels.entrySet())) {
            if (e.getKey().endsWith("|" + channel)) e.getValue().onPluginMessageReceived(channel, p, message.clone());
        }
    }

    /** A click on a raw slot of the open view; if no listener cancels it, the item moves as a plain click moves it. */
    static void click(StandinPlayer p, int rawSlot, String how) {
        StandinView v = p.view;
        if (v == null) throw new IllegalArgumentException(p.getName() + " has no inventory open");
        boolean right = how.equalsIgnoreCase("right");
        ClickType type = how.equalsIgnoreCase("shift") ? ClickType.SHIFT_LEFT : right ? ClickType.RIGHT : ClickType.LEFT;
        InventoryClickEvent event = new InventoryClickEvent(v, rawSlot, type);
        p.server.getPluginManager().callEvent(event);
        // A click whose clicked inventory is null, such as one outside the window, leaves the
        // cursor as it is in this stub, unlike the game, which drops the cursor stack there.
        if (event.isCancelled() || p.view != v || event.getClickedInventory() == null) return;
        Inventory inv = event.getClickedInventory();
        int slot = event.getSlot();
        ItemStack here = inv.getItem(slot);
        if (type.isShiftClick()) {
            if (here == null) return;
            Inventory other = inv == v.top ? p.inventory : v.top;
            inv.setItem(slot, null);
            ItemStack rest = other.addItem(here).get(0);
            if (rest != null) inv.setItem(slot, rest);
        } else if (v.cursor == null) {
            if (here == null) return;
            int take = right ? (here.getAmount() + 1) / 2 : here.getAmount();
            v.cursor = here.clone();
            v.cursor.setAmount(take);
            here.setAmount(here.getAmount() - take);
            if (here.getAmount() == 0) inv.setItem(slot, null);
        } else if (here == null) {
            ItemStack put = v.cursor.clone();
            put.setAmount(right ? 1 : v.cursor.getAmount());
            inv.setItem(slot, put);
            v.cursor.setAmount(v.cursor.getAmount() - put.getAmount());
            if (v.cursor.getAmount() == 0) v.cursor = null;
        } else if (here.isSimilar(v.cursor)) {
            int move = Math.min(right ? 1 : v.cursor.getAmount(), here.getMaxStackSize() - here.getAmount());
            here.setAmount(here.getAmount() + Math.max(0, move));
            v.cursor.setAmount(v.cursor.getAmount() - Math.max(0, move));
            if (v.cursor.getAmount() == 0) v.cursor = null;
        } else {
            inv.setItem(slot, v.cursor);
            v.cursor = here;
        }
    }

    /** Prints the open inventory (or the player's own): its title and each non-empty slot. */
    static void view(StandinServer server, StandinPlayer p) {
        StandinInventory inv = p.view != null ? p.view.top : p.inventory;
        server.print("[view] " + p.getName() + ": " + StandinServer.plain(inv.title) + " (" + inv.getSize() + " slots)");
        for (int i = 0; i < inv.getSize(); i++) {
            if (inv.getItem(i) != null) server.print("[view]   " + i + ": " + describe(inv.getItem(i)));
        }
        if (p.view != null && p.view.cursor != null) server.print("[view]   cursor: " + describe(p.view.cursor));
    }

    /** What a player's scoreboard shows: the sidebar (title, rows by score) and each team's name tag. */
    static void board(StandinServer server, StandinPlayer p) {
        StandinScoreboard board = (StandinScoreboard) p.getScoreboard();
        for (StandinScoreboard.Obj o : board.objectives.values()) {
            if (o.slot != org.bukkit.scoreboard.DisplaySlot.SIDEBAR) continue;
            server.print("[board] " + p.getName() + ": sidebar " + StandinServer.plain(o.displayName));
            // Every score is printed here, highest first, while the game's sidebar shows at most
            // 15 rows.
            o.scores.entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                    .forEach(e -> server.print("[board]   " + e.getValue() + ": " + StandinServer.plain(e.getKey())));
        }
        for (StandinScoreboard.Tm t : board.teams.values()) {
            if (!t.entries.isEmpty()) server.print("[board] " + p.getName() + ": tag " + t.name + " '" + StandinServer.plain(t.prefix)
                    + "' '" + StandinServer.plain(t.suffix) + "' " + (t.color == null ? "" : t.color.name()) + " " + String.join(", ", t.entries));
        }
    }

    /** An item as "MATERIAL xN \"name\" [lore | lore]". */
    static String describe(ItemStack item) {
        StringBuilder sb = new StringBuilder(item.getType() + " x" + item.getAmount());
        if (item.hasItemMeta()) {
            StandinItemMeta m = (StandinItemMeta) item.getItemMeta();
            if (m.hasDisplayName()) sb.append(" \"").append(StandinServer.plain(m.getDisplayName())).append('"');
            if (m.hasLore()) sb.append(" [").append(StandinServer.plain(String.join(" | ", m.getLore()))).append(']');
            m.enchants.forEach((e, lvl) -> sb.append(' ').append(e.getKey().getKey()).append(' ').append(lvl));
            if (m.damage > 0) sb.append(" damage ").append(m.damage);
        }
        return sb.toString();
    }
}
