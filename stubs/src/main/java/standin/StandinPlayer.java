// Stand-in server's player: one object per known player, online or offline; what it receives
// is printed as "[-> name] text".
package standin;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.title.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.Statistic;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Scoreboard;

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
    org.bukkit.Location location;
    static final double EYE_HEIGHT = 1.62;
    private final StandinDataContainer data = new StandinDataContainer();
    private String displayName;
    private String listName;
    // Player state (game mode, health, inventories, views, scoreboard, client data).
    GameMode gameMode = GameMode.SURVIVAL;
    double health = 20;
    final Attr maxHealth = new Attr(20);
    int food = 20;
    float saturation = 5;
    boolean allowFlight;
    boolean flying;
    float flySpeed = 0.1f;
    float walkSpeed = 0.2f;
    int fireTicks;
    int ping;
    String brand;
    /** The plugin channels the client listens on. */
    final Set<String> channels = ConcurrentHashMap.newKeySet();
    final Map<String, Integer> statistics = new ConcurrentHashMap<>();
    /** Particles shown to this player, counted by type. */
    final Map<String, Integer> particles = new ConcurrentHashMap<>();
    private final Map<UUID, Set<Plugin>> hiddenBy = new ConcurrentHashMap<>();
    private Scoreboard scoreboard;
    private String listHeader = "";
    private String listFooter = "";
    final StandinPlayerInventory inventory = new StandinPlayerInventory(this);
    final StandinInventory enderChest = new StandinInventory(this, 27, "Ender Chest");
    /** The open inventory view; null when only the player's own inventory is shown. */
    StandinView view;
    private final Spigot spigot = new Spigot() {
        @Override
        public void sendMessage(BaseComponent... components) {
            if (online) receive(null, BaseComponent.toLegacyText(components));
        }
    };

    StandinPlayer(StandinServer server, String name) {
        this.server = server;
        this.name = name;
        this.uuid = offlineId(name);
        this.displayName = name;
        this.listName = name;
        this.location = ((StandinWorld) server.getWorld("world")).getSpawnLocation();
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
        if (!online) {
            location = to.clone();
            return true;
        }
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), to.clone(), PlayerTeleportEvent.TeleportCause.PLUGIN);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;
        location = event.getTo().clone();
        server.print("[teleport] " + name + " to " + (location.getWorld() == null ? "?" : location.getWorld().getName())
                + " " + location.getX() + " " + location.getY() + " " + location.getZ());
        return true;
    }

    @Override
    public org.bukkit.entity.EntityType getType() {
        return org.bukkit.entity.EntityType.PLAYER;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Cannot remove a player");
    }

    @Override
    public org.bukkit.block.Block getTargetBlockExact(int maxDistance) {
        return ((StandinWorld) location.getWorld()).rayTrace(location.clone().add(0, EYE_HEIGHT, 0), maxDistance);
    }

    @Override
    public org.bukkit.persistence.PersistentDataContainer getPersistentDataContainer() {
        return data;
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
        // Only the exact node is looked up, so children of a granted parent permission are not
        // resolved here, unlike Bukkit's PermissibleBase.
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
    public void chat(String message) {
        server.chat(this, message);
    }

    @Override
    public void setFireTicks(int ticks) {
        fireTicks = ticks;
    }

    @Override
    public double getHealth() {
        return health;
    }

    @Override
    public void setHealth(double value) {
        if (value < 0 || value > maxHealth.getValue()) {
            throw new IllegalArgumentException("Health value (" + value + ") must be between 0 and " + maxHealth.getValue());
        }
        health = value;
        if (value == 0) die(null);
    }

    @Override
    public AttributeInstance getAttribute(Attribute attribute) {
        // Every attribute but MAX_HEALTH gives null here, while a Bukkit player also has others
        // such as movement speed and attack damage.
        return attribute == Attribute.MAX_HEALTH ? maxHealth : null;
    }

    /** An attribute without modifiers: its value is its base value. */
    record Attr(double base) implements AttributeInstance {
        @Override
        public double getValue() {
            return base;
        }
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    @Override
    public void setGameMode(GameMode mode) {
        if (mode == null) throw new IllegalArgumentException("GameMode cannot be null");
        gameMode = mode;
        allowFlight = mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR;
        flying = mode == GameMode.SPECTATOR || flying && allowFlight;
    }

    @Override
    public void setFoodLevel(int value) {
        food = value;
    }

    @Override
    public void setSaturation(float value) {
        saturation = value;
    }

    @Override
    public boolean getAllowFlight() {
        return allowFlight;
    }

    @Override
    public void setAllowFlight(boolean flight) {
        if (!flight) flying = false;
        allowFlight = flight;
    }

    @Override
    public boolean isFlying() {
        return flying;
    }

    @Override
    public void setFlying(boolean value) {
        if (value && !allowFlight) throw new IllegalArgumentException("Cannot make player fly if getAllowFlight() is false");
        flying = value;
    }

    private static void checkSpeed(float value) {
        if (value < -1 || value > 1) throw new IllegalArgumentException(value + " is not between -1 and 1");
    }

    @Override
    public void setFlySpeed(float value) {
        checkSpeed(value);
        flySpeed = value;
    }

    @Override
    public void setWalkSpeed(float value) {
        checkSpeed(value);
        walkSpeed = value;
    }

    @Override
    public int getStatistic(Statistic statistic) {
        if (statistic.isSubstatistic()) throw new IllegalArgumentException("Must supply additional parameter for this statistic");
        return statistics.getOrDefault(statistic.name(), 0);
    }

    @Override
    public int getStatistic(Statistic statistic, Material material) {
        if (!statistic.isSubstatistic()) throw new IllegalArgumentException("This statistic does not take a Material parameter");
        // Only MINE_BLOCK and USE_ITEM have their material checked here; Bukkit checks every
        // block- or item-typed statistic and rejects a Material for entity-typed ones such as
        // KILL_ENTITY, which here just return their count.
        if (statistic == Statistic.MINE_BLOCK && !material.isBlock() || statistic == Statistic.USE_ITEM && !material.isItem()) {
            throw new IllegalArgumentException(statistic + " does not count " + material);
        }
        return statistics.getOrDefault(statistic + ":" + material, 0);
    }

    /** Counts up a statistic (material null for the plain ones). */
    public void addStatistic(Statistic statistic, Material material, int amount) {
        statistics.merge(material == null ? statistic.name() : statistic + ":" + material, amount, Integer::sum);
    }

    @Override
    public void hidePlayer(Plugin plugin, Player player) {
        if (player != this) hiddenBy.computeIfAbsent(player.getUniqueId(), k -> ConcurrentHashMap.newKeySet()).add(plugin);
    }

    @Override
    public void showPlayer(Plugin plugin, Player player) {
        Set<Plugin> by = hiddenBy.get(player.getUniqueId());
        if (by == null || !by.remove(plugin) || !by.isEmpty()) return;
        hiddenBy.remove(player.getUniqueId());
        if (online && player.isOnline()) server.packets.playerInfo(this, List.of((StandinPlayer) player));
    }

    @Override
    public boolean canSee(Player player) {
        return !hiddenBy.containsKey(player.getUniqueId());
    }

    @Override
    public Scoreboard getScoreboard() {
        return scoreboard != null ? scoreboard : server.getScoreboardManager().getMainScoreboard();
    }

    @Override
    public void setScoreboard(Scoreboard board) {
        if (board == null) throw new IllegalArgumentException("Scoreboard cannot be null");
        scoreboard = board;
    }

    @Override
    public void kick(Component message) {
        kickPlayer(message == null ? "" : LegacyComponentSerializer.legacySection().serialize(message));
    }

    @Override
    public void sendActionBar(String message) {
        if (online) receive("actionbar", message);
    }

    @Override
    public void sendActionBar(Component message) {
        sendActionBar(LegacyComponentSerializer.legacySection().serialize(message));
    }

    @Override
    public void showTitle(Title title) {
        if (!online) return;
        String sub = LegacyComponentSerializer.legacySection().serialize(title.subtitle());
        receive("title", LegacyComponentSerializer.legacySection().serialize(title.title()) + (sub.isEmpty() ? "" : " | " + sub));
    }

    @Override
    public void setPlayerListHeaderFooter(String header, String footer) {
        header = header == null ? "" : header;
        footer = footer == null ? "" : footer;
        if (online && !header.equals(listHeader)) receive("header", header);
        if (online && !footer.equals(listFooter)) receive("footer", footer);
        listHeader = header;
        listFooter = footer;
    }

    @Override
    public Spigot spigot() {
        return spigot;
    }

    @Override
    public int getPing() {
        return ping;
    }

    @Override
    public int getProtocolVersion() {
        return protocol;
    }

    @Override
    public String getClientBrandName() {
        return brand;
    }

    @Override
    public void playSound(Location at, Sound sound, float volume, float pitch) {
        if (online) server.print("[sound -> " + name + "] " + sound);
    }

    @Override
    public void playSound(Entity entity, Sound sound, float volume, float pitch) {
        if (online) server.print("[sound -> " + name + "] " + sound);
    }

    @Override
    public void spawnParticle(Particle particle, Location at, int count, double dx, double dy, double dz, double extra) {
        particles.merge(particle.name(), count, Integer::sum);
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public Inventory getEnderChest() {
        return enderChest;
    }

    /** Opens the inventory over the player's own (closing what was open); the open event may refuse it. */
    @Override
    public InventoryView openInventory(Inventory inv) {
        if (!online) return null;
        if (view != null) closeView(false);
        StandinView v = new StandinView((StandinInventory) inv, this);
        InventoryOpenEvent event = new InventoryOpenEvent(v);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) return null;
        view = v;
        v.top.viewers.add(this);
        receive("open", v.getTitle());
        return v;
    }

    @Override
    public void closeInventory() {
        if (view != null) closeView(true);
    }

    /** Closes the open view: the close event, then the cursor item goes back to the inventory. */
    void closeView(boolean byServer) {
        StandinView v = view;
        server.getPluginManager().callEvent(new InventoryCloseEvent(v));
        v.top.viewers.remove(this);
        if (view == v) view = null;
        if (v.cursor != null) {
            for (ItemStack rest : inventory.addItem(v.cursor).values()) drop(rest);
            v.cursor = null;
        }
        if (byServer) receive("close", v.getTitle());
    }

    /** Drops an item at the player's feet. */
    void drop(ItemStack item) {
        if (location.getWorld() != null) location.getWorld().dropItemNaturally(getLocation(), item);
    }

    /** A death (killer: the player whose hit killed, or null): the death event (drops: the inventory), the broadcast death message, then the respawn. */
    void die(StandinPlayer killer) {
        if (!online) return;
        health = 0;
        if (view != null) closeView(false);
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack item : inventory.getContents()) if (item != null) drops.add(item);
        PlayerDeathEvent event = new PlayerDeathEvent(this, drops,
                killer != null ? name + " was slain by " + killer.getName() : name + " died");
        server.getPluginManager().callEvent(event);
        // The inventory is cleared even when a listener set keep-inventory on the event, which
        // Bukkit would honour by keeping the items.
        inventory.clear();
        for (ItemStack item : event.getDrops()) drop(item);
        addStatistic(Statistic.DEATHS, null, 1);
        if (killer != null) killer.addStatistic(Statistic.PLAYER_KILLS, null, 1);
        if (event.getDeathMessage() != null && !event.getDeathMessage().isEmpty()) server.broadcastMessage(event.getDeathMessage());
        // Respawn follows at once, with no PlayerRespawnEvent; on a Bukkit server the player stays
        // dead until the client asks to respawn, and that event fires then.
        health = maxHealth.getValue();
        food = 20;
        saturation = 5;
        fireTicks = 0;
        org.bukkit.World main = server.getWorld("world");
        if (main instanceof StandinWorld w) location = w.getSpawnLocation();
        server.print("[respawn] " + name + " at " + location.getWorld().getName() + " " + location.getX() + " " + location.getY() + " " + location.getZ());
    }

    @Override
    public String toString() {
        return "StandinPlayer{name=" + name + "}";
    }
}
