// Stand-in server: the in-memory host of the plug-ins. It ticks, runs console lines and the
// "@" lines that stand for what players and the world do, and prints what players receive.
package standin;

import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public class StandinServer implements Server {
    private final File root;
    private final File pluginsFolder;
    private final Logger logger = Logger.getLogger("Minecraft");
    private final StandinScheduler scheduler = new StandinScheduler();
    private final StandinPluginManager pluginManager = new StandinPluginManager(this);
    private final StandinCommandMap commandMap = new StandinCommandMap();
    private final StandinConsole console = new StandinConsole(this);
    /** Outgoing packets, through the ProtocolLib stand-in's listeners. */
    public final Packets packets = new Packets(this);
    private final StandinScoreboard.Manager scoreboards = new StandinScoreboard.Manager();
    private final Map<String, StandinWorld> worlds = new LinkedHashMap<>();
    private final Map<String, StandinPlayer> known = new LinkedHashMap<>();
    private final Map<UUID, StandinPlayer> online = Collections.synchronizedMap(new LinkedHashMap<>());
    /** What the "@" verbs do, by verb; parts of the stand-in add their own. */
    public final Map<String, BiConsumer<StandinServer, String[]>> actions = new LinkedHashMap<>();
    /** Everything printed, for tests to read. */
    public final List<String> output = Collections.synchronizedList(new ArrayList<>());
    private final PrintStream out;
    private volatile Thread mainThread = Thread.currentThread();
    private int maxPlayers = 20;
    private volatile boolean stopped;

    public StandinServer(File root, PrintStream out) {
        this.root = root;
        this.out = out;
        this.pluginsFolder = new File(root, "plugins");
        new File(pluginsFolder, "update").mkdirs();
        Bukkit.setServer(this);
        Logger top = Logger.getLogger("");
        for (Handler h : top.getHandlers()) top.removeHandler(h);
        Handler h = new ConsoleHandler() {
            @Override
            public void publish(LogRecord r) {
                if (isLoggable(r)) print(getFormatter().format(r).stripTrailing());
            }
        };
        h.setFormatter(new Formatter() {
            @Override
            public String format(LogRecord r) {
                String name = r.getLoggerName();
                String prefix = name == null || name.isEmpty() || name.equals("Minecraft") ? "" : "[" + name + "] ";
                StringBuilder sb = new StringBuilder("[" + r.getLevel() + "] " + prefix + formatMessage(r));
                if (r.getThrown() != null) {
                    java.io.StringWriter sw = new java.io.StringWriter();
                    r.getThrown().printStackTrace(new java.io.PrintWriter(sw));
                    sb.append('\n').append(sw);
                }
                return sb.toString();
            }
        });
        top.addHandler(h);
        for (StandinWorld w : List.of(
                new StandinWorld(this, "world", -64, 320, org.bukkit.Material.DIRT, org.bukkit.Material.GRASS_BLOCK),
                new StandinWorld(this, "world_nether", 0, 256, org.bukkit.Material.NETHERRACK, org.bukkit.Material.NETHERRACK),
                new StandinWorld(this, "world_the_end", 0, 256, org.bukkit.Material.END_STONE, org.bukkit.Material.END_STONE))) {
            worlds.put(w.getName(), w);
        }
        CoreActions.register(this);
        loadPlayers();
        WorldActions.register(this);
        PlayerActions.register(this);
    }

    /** Strips colour codes for printing. */
    public static String plain(String text) {
        return ChatColor.stripColor(text);
    }

    public void print(String line) {
        output.add(line);
        if (out != null) {
            synchronized (out) {
                out.println(line);
            }
        }
    }

    /** Loads every plugins/*.jar, then enables them. */
    public void start() {
        File[] jars = pluginsFolder.listFiles((d, n) -> n.endsWith(".jar"));
        if (jars != null) {
            Arrays.sort(jars);
            for (File jar : jars) {
                File staged = new File(getUpdateFolderFile(), jar.getName());
                if (staged.isFile() && staged.renameTo(jar)) logger.info("Applied the update " + staged.getPath());
                try {
                    pluginManager.load(jar).onLoad();
                } catch (Throwable t) {
                    logger.log(java.util.logging.Level.SEVERE, "Could not load '" + jar.getPath() + "' in folder 'plugins'", t);
                }
            }
        }
        for (Plugin p : pluginManager.getPlugins()) pluginManager.enable(p);
        logger.info("Done! The stand-in server is running.");
    }

    public void stop() {
        if (stopped) return;
        stopped = true;
        for (StandinPlayer p : new ArrayList<>(online.values())) p.kickPlayer("Server closed");
        List<Plugin> plugins = new ArrayList<>(Arrays.asList(pluginManager.getPlugins()));
        Collections.reverse(plugins);
        for (Plugin p : plugins) pluginManager.disablePlugin(p);
        savePlayers();
        logger.info("Stopped.");
    }

    /** The players this server has seen, and its operators, kept in players.yml across restarts. */
    private void loadPlayers() {
        org.bukkit.configuration.file.YamlConfiguration yaml =
                org.bukkit.configuration.file.YamlConfiguration.loadConfiguration(new File(root, "players.yml"));
        for (String name : yaml.getKeys(false)) {
            StandinPlayer p = known(name);
            p.firstPlayed = yaml.getLong(name + ".firstPlayed");
            p.lastSeen = yaml.getLong(name + ".lastSeen");
            p.op = yaml.getBoolean(name + ".op");
        }
    }

    private void savePlayers() {
        org.bukkit.configuration.file.YamlConfiguration yaml = new org.bukkit.configuration.file.YamlConfiguration();
        synchronized (known) {
            for (StandinPlayer p : known.values()) {
                if (p.firstPlayed == 0 && !p.op) continue;
                yaml.set(p.getName() + ".firstPlayed", p.firstPlayed);
                yaml.set(p.getName() + ".lastSeen", p.lastSeen);
                yaml.set(p.getName() + ".op", p.op);
            }
        }
        try {
            yaml.save(new File(root, "players.yml"));
        } catch (java.io.IOException e) {
            logger.warning("Could not save players.yml: " + e.getMessage());
        }
    }

    public boolean isStopped() {
        return stopped;
    }

    /** Runs n ticks. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            for (StandinWorld w : worlds.values()) w.tick();
            scheduler.tick();
            for (Player p : getOnlinePlayers()) ((StandinPlayer) p).addStatistic(org.bukkit.Statistic.PLAY_ONE_MINUTE, null, 1);
        }
    }

    /** Ticks until async work and one-shot tasks are done (at most the given number of ticks). */
    public void settle(int maxTicks) {
        for (int i = 0; i < maxTicks; i++) {
            tick(1);
            if (scheduler.idle()) return;
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** One console line: "stop", an "@" action, or a command. */
    public void line(String line) {
        line = line.trim();
        if (line.isEmpty()) return;
        if (line.equals("stop")) {
            stop();
        } else if (line.startsWith("@")) {
            String[] parts = line.substring(1).split(" ");
            BiConsumer<StandinServer, String[]> action = actions.get(parts[0].toLowerCase(Locale.ROOT));
            if (action == null) {
                print("Unknown action @" + parts[0] + "; known: " + String.join(", ", actions.keySet()));
                return;
            }
            try {
                action.accept(this, Arrays.copyOfRange(parts, 1, parts.length));
            } catch (RuntimeException e) {
                print("@" + parts[0] + " failed: " + e);
            }
        } else {
            logger.info("CONSOLE issued server command: /" + line);
            if (!dispatchCommand(console, line)) print("Unknown command. Type \"/help\" for help.");
        }
    }

    /** The player for an @ line's name: must be online. */
    public StandinPlayer online(String name) {
        StandinPlayer p = (StandinPlayer) getPlayerExact(name);
        if (p == null) throw new IllegalArgumentException(name + " is not online");
        return p;
    }

    public StandinPlayer known(String name) {
        synchronized (known) {
            return known.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> new StandinPlayer(this, name));
        }
    }

    /** A login: the login event (which may refuse it), then the join. */
    public StandinPlayer join(String name, String ip, String locale, int protocol) {
        StandinPlayer p = known(name);
        if (p.online) return p;
        p.address = new InetSocketAddress(ip, 25565);
        p.locale = locale;
        p.protocol = protocol;
        InetAddress address = p.address.getAddress();
        if (protocol != Packets.PROTOCOL) {
            refuseLogin(p, protocol < Packets.PROTOCOL ? "Outdated client! Please use " + getMinecraftVersion()
                    : "Outdated server! I'm still on " + getMinecraftVersion());
            return null;
        }
        String refused = PlayerActions.preLogin(this, name, address);
        if (refused != null) {
            refuseLogin(p, refused);
            return null;
        }
        PlayerLoginEvent login = online.size() >= maxPlayers
                ? new PlayerLoginEvent(p, address, PlayerLoginEvent.Result.KICK_FULL, "The server is full!")
                : new PlayerLoginEvent(p, address, PlayerLoginEvent.Result.ALLOWED, "");
        pluginManager.callEvent(login);
        if (login.getResult() != PlayerLoginEvent.Result.ALLOWED) {
            refuseLogin(p, login.getKickMessage());
            return null;
        }
        p.online = true;
        online.put(p.getUniqueId(), p);
        logger.info(name + " joined the game from " + ip);
        PlayerJoinEvent join = new PlayerJoinEvent(p, "§e" + name + " joined the game");
        pluginManager.callEvent(join);
        if (join.getJoinMessage() != null) broadcastMessage(join.getJoinMessage());
        packets.join(p);
        if (p.firstPlayed == 0) p.firstPlayed = System.currentTimeMillis();
        return p;
    }

    /** A refused login: the login DISCONNECT packet carries the kick text; the player never joins. */
    public void refuseLogin(StandinPlayer p, String message) {
        String text = packets.disconnect(p, message);
        if (text == null) return;
        p.online = true;
        p.receive("kick", text);
        p.online = false;
    }

    public void quit(StandinPlayer p) {
        if (!p.online) return;
        if (p.view != null) p.closeView(false);
        PlayerQuitEvent quit = new PlayerQuitEvent(p, "§e" + p.getName() + " left the game");
        pluginManager.callEvent(quit);
        online.remove(p.getUniqueId());
        p.online = false;
        p.lastSeen = System.currentTimeMillis();
        if (quit.getQuitMessage() != null) broadcastMessage(quit.getQuitMessage());
    }

    /** A command line a player types: the preprocess event, then the command. */
    public void typeCommand(StandinPlayer p, String line) {
        PlayerCommandPreprocessEvent pre = new PlayerCommandPreprocessEvent(p, line.startsWith("/") ? line : "/" + line);
        pluginManager.callEvent(pre);
        if (pre.isCancelled()) return;
        logger.info(p.getName() + " issued server command: " + pre.getMessage());
        if (!commandMap.dispatch(p, pre.getMessage())) p.sendMessage("Unknown command. Type \"/help\" for help.");
    }

    /** A chat line: the chat event, then the formatted line to each recipient. */
    public void chat(StandinPlayer p, String message) {
        if (message.startsWith("/")) {
            typeCommand(p, message);
            return;
        }
        // The chat event is made with async set to false and fires on the caller's thread. On a
        // real server, player chat fires AsyncPlayerChatEvent off the main thread, with
        // isAsynchronous true.
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(false, p, message, new HashSet<>(online.values()));
        pluginManager.callEvent(event);
        if (event.isCancelled()) return;
        String text = String.format(event.getFormat(), p.getDisplayName(), event.getMessage());
        print("[chat] " + plain(text));
        for (Player r : event.getRecipients()) r.sendMessage(text);
    }

    public File getRoot() {
        return root;
    }

    public void setMaxPlayers(int maxPlayers) {
        this.maxPlayers = maxPlayers;
    }

    public void setMainThread(Thread thread) {
        this.mainThread = thread;
    }

    @Override
    public String getName() {
        return "Paper";
    }

    @Override
    public String getVersion() {
        return "stand-in (MC: " + getMinecraftVersion() + ")";
    }

    @Override
    public String getMinecraftVersion() {
        return "1.21.4";
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public StandinScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public StandinPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public StandinPluginManager getServicesManager() {
        // The plug-in manager is returned here and from getMessenger as well. A real server keeps
        // its services manager and messenger as separate objects.
        return pluginManager;
    }

    @Override
    public StandinPluginManager getMessenger() {
        return pluginManager;
    }

    @Override
    public StandinCommandMap getCommandMap() {
        return commandMap;
    }

    @Override
    public StandinConsole getConsoleSender() {
        return console;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        synchronized (online) {
            return List.copyOf(online.values());
        }
    }

    @Override
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) return exact;
        String lower = name.toLowerCase(Locale.ROOT);
        Player found = null;
        for (Player p : getOnlinePlayers()) {
            if (p.getName().toLowerCase(Locale.ROOT).startsWith(lower)) {
                if (found == null || p.getName().length() < found.getName().length()) found = p;
            }
        }
        return found;
    }

    @Override
    public Player getPlayer(UUID id) {
        return online.get(id);
    }

    @Override
    public Player getPlayerExact(String name) {
        for (Player p : getOnlinePlayers()) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        OfflinePlayer cached = getOfflinePlayerIfCached(name);
        return cached != null ? cached : new StandinPlayer(this, name);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        synchronized (known) {
            for (StandinPlayer p : known.values()) if (p.getUniqueId().equals(id)) return p;
        }
        return new UnknownPlayer(id);
    }

    @Override
    public OfflinePlayer getOfflinePlayerIfCached(String name) {
        synchronized (known) {
            StandinPlayer p = known.get(name.toLowerCase(Locale.ROOT));
            return p != null && (p.online || p.firstPlayed > 0) ? p : null;
        }
    }

    @Override
    public boolean getOnlineMode() {
        // Always false here, whatever the setup. A real server reports its online-mode setting.
        return false;
    }

    @Override
    public int getMaxPlayers() {
        return maxPlayers;
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        return commandMap.dispatch(sender, commandLine);
    }

    @Override
    public int broadcastMessage(String message) {
        // Sends to the console and to every online player with no permission check. Bukkit only
        // reaches senders holding the bukkit.broadcast.user permission.
        console.sendMessage(message);
        Collection<? extends Player> players = getOnlinePlayers();
        for (Player p : players) p.sendMessage(message);
        return players.size();
    }

    @Override
    public boolean isPrimaryThread() {
        // The primary thread is whichever thread built this server, unless setMainThread changed
        // it, rather than a dedicated server thread.
        return Thread.currentThread() == mainThread;
    }

    @Override
    public File getUpdateFolderFile() {
        return new File(pluginsFolder, "update");
    }

    @Override
    public org.bukkit.World getWorld(String name) {
        return name == null ? null : worlds.get(name);
    }

    @Override
    public List<org.bukkit.World> getWorlds() {
        return List.copyOf(worlds.values());
    }

    @Override
    public org.bukkit.block.data.BlockData createBlockData(org.bukkit.Material material) {
        return StandinBlockData.of(material);
    }

    @Override
    public org.bukkit.block.data.BlockData createBlockData(String data) {
        return StandinBlockData.parse(data);
    }

    @Override
    public org.bukkit.inventory.Inventory createInventory(org.bukkit.inventory.InventoryHolder owner, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) throw new IllegalArgumentException("Size for custom inventory must be a multiple of 9 between 9 and 54 slots (got " + size + ")");
        return new StandinInventory(owner, size, title == null ? "Chest" : title);
    }

    @Override
    public StandinScoreboard.Manager getScoreboardManager() {
        return scoreboards;
    }

    /** A player known only by a UUID that never played here: no name. */
    record UnknownPlayer(UUID getUniqueId) implements OfflinePlayer {
        public String getName() {
            return null;
        }

        public boolean isOnline() {
            return false;
        }

        public boolean isOp() {
            return false;
        }

        public boolean hasPlayedBefore() {
            return false;
        }

        public long getLastSeen() {
            return 0;
        }

        public Player getPlayer() {
            return null;
        }
    }

    /** Plug-ins added by the stand-in itself (the host plug-ins), before start. */
    public void addHostPlugin(JavaPlugin plugin, String name, String version) {
        Map<String, Object> yaml = new LinkedHashMap<>();
        yaml.put("name", name);
        yaml.put("version", version);
        yaml.put("main", plugin.getClass().getName());
        pluginManager.add(plugin, new org.bukkit.plugin.PluginDescriptionFile(yaml), new File(pluginsFolder, name), null,
                getClass().getClassLoader());
    }
}
