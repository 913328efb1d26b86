/*
 * Works out which client each player runs and flags clients matching configured hack patterns.
 * Brand payloads and messages on a few client channels arrive through the plugin-message callback,
 * channel registrations as events; both fill per-player maps of raw brand and channel set, from
 * which one client name is resolved. Storing a first name through updateClient, or the delayed
 * resolve task, notifies staff and then runs the hack check, which also runs on each channel
 * registration. A join task 30 ticks later supplies a missing brand from the server, and quitting
 * clears all four per-player collections.
 */
package de.pririlor.muteessentials.listener;

import de.pririlor.muteessentials.MuteEssentials;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRegisterChannelEvent;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.jetbrains.annotations.NotNull;

public class ClientDetector implements Listener, PluginMessageListener {

    // Brand substrings (case-insensitive) that trigger client-hack detection.
    // Only used as fallback when ClientDetection.HackDetection.BrandPatterns is empty.
    private static final List<String> DEFAULT_HACK_BRANDS = List.of(
            "wurst", "meteor", "liquidbounce", "sigma", "impact", "aristois",
            "future", "vape", "rusherhack", "inertia", "rich", "konas",
            "novoline", "doomsday", "phobos", "kami", "eternalclient",
            "obsidian", "exhibition", "dragonfly", "skidcheat", "rise",
            "seedcracker", "seedcrackerx", "xray", "wolfram", "salhack"
    );

    // Plugin-channel substrings (case-insensitive) for hack clients.
    // Only used as fallback when ClientDetection.HackDetection.ChannelPatterns is empty.
    private static final List<String> DEFAULT_HACK_CHANNELS = List.of(
            "aristois", "wurst", "meteor", "liquidbounce", "future",
            "rusherhack", "doomsday", "kami", "rich", "phobos",
            "seedcracker", "seedcrackerx", "xray"
    );

    private final MuteEssentials plugin;
    /**
     * Holds one name per player; updateClient and resolveClient both skip a player who already has
     * one, so the first name stored wins until quit.
     */
    private final Map<UUID, String>      detectedClients = new HashMap<>(); // last resolved client name
    private final Map<UUID, String>      detectedBrands  = new HashMap<>(); // raw brand from binary payload
    /**
     * Union of channels seen through registration events and through messages on listened
     * channels, cleared only on quit.
     */
    private final Map<UUID, Set<String>> playerChannels  = new HashMap<>();
    /**
     * Entries stay until quit, so a player is alerted and acted on at most once per session.
     */
    private final Set<UUID>              hackAlerted     = new HashSet<>(); // UUIDs already warned — prevents duplicate alerts

    /**
     * Rebuilt from config on each call, so a reloaded list takes effect on the next check; an
     * empty or missing list falls back to the defaults, and patterns are lowercased to match the
     * lowercased brand.
     */
    private List<String> hackBrandPatterns() {
        List<String> raw = plugin.getConfig().getStringList("ClientDetection.HackDetection.BrandPatterns");
        List<String> src = raw.isEmpty() ? DEFAULT_HACK_BRANDS : raw;
        List<String> out = new ArrayList<>(src.size());
        for (String s : src) out.add(s.toLowerCase(java.util.Locale.ROOT));
        return out;
    }

    /**
     * Same rules as the brand patterns; it is rebuilt once per inspected channel inside the loop
     * below.
     */
    private List<String> hackChannelPatterns() {
        List<String> raw = plugin.getConfig().getStringList("ClientDetection.HackDetection.ChannelPatterns");
        List<String> src = raw.isEmpty() ? DEFAULT_HACK_CHANNELS : raw;
        List<String> out = new ArrayList<>(src.size());
        for (String s : src) out.add(s.toLowerCase(java.util.Locale.ROOT));
        return out;
    }

    private void runHackCheck(Player player) {
        FileConfiguration config = plugin.getConfig();
        // Checks run in order: feature switch, permission, prior alert, then the configured bypass
        // UUIDs and names, both compared case-insensitively.
        if (!config.getBoolean("ClientDetection.HackDetection.Enabled", true)) return;
        if (player.hasPermission("muteessentials.bypass.clientdetection.hack")) return;
        UUID uuid = player.getUniqueId();
        // Already alerted — skip to prevent duplicate warnings when both register event and
        // delayed resolveClient() fire for the same player.
        if (hackAlerted.contains(uuid)) return;

        // ── Bypass checks ────────────────────────────────────────────────────
        Set<String> bypassUuids = new HashSet<>();
        for (String u : config.getStringList("ClientDetection.HackDetection.BypassUuids"))
            bypassUuids.add(u.toLowerCase(java.util.Locale.ROOT));
        if (bypassUuids.contains(uuid.toString().toLowerCase(java.util.Locale.ROOT))) return;

        Set<String> bypassNames = new HashSet<>();
        for (String n : config.getStringList("ClientDetection.HackDetection.BypassNames"))
            bypassNames.add(n.toLowerCase(java.util.Locale.ROOT));
        if (bypassNames.contains(player.getName().toLowerCase(java.util.Locale.ROOT))) return;

        // ── Pattern matching ─────────────────────────────────────────────────
        String brand = detectedBrands.getOrDefault(uuid, "").toLowerCase(java.util.Locale.ROOT);
        // Both lookups default to empty, so a player with no brand and no channels never matches.
        Set<String> channels = playerChannels.getOrDefault(uuid, new HashSet<>());

        String matchedReason = null;
        for (String pattern : hackBrandPatterns()) {
            // Brand patterns are tried first; e.g. pattern "abc" and brand "ABC-Client" give
            // reason "brand=abc-client match=abc", and channels are then not examined.
            if (!brand.isEmpty() && brand.contains(pattern)) {
                matchedReason = "brand=" + brand + " match=" + pattern;
                break;
            }
        }
        if (matchedReason == null) {
            // The labelled break leaves both loops at the first channel containing any pattern;
            // the reason keeps the channel's original case.
            outer:
            for (String ch : channels) {
                String low = ch.toLowerCase(java.util.Locale.ROOT);
                for (String pattern : hackChannelPatterns()) {
                    if (low.contains(pattern)) {
                        matchedReason = "channel=" + ch + " match=" + pattern;
                        break outer;
                    }
                }
            }
        }
        if (matchedReason == null) return;

        // Recorded before any action so later triggers for the same player stop at the earlier
        // alert check.
        hackAlerted.add(uuid);
        plugin.getLogger().warning("[HackDetection] " + player.getName() + " flagged: " + matchedReason);
        // Any action other than "kick" only logs and alerts.
        String action      = config.getString("ClientDetection.HackDetection.Action", "kick")
                                   .toLowerCase(java.util.Locale.ROOT);
        String alertPerm   = config.getString("ClientDetection.HackDetection.AlertPermission",
                                 "muteessentials.clientdetection.hack");

        if (action.equals("kick")) {
            Bukkit.getScheduler().runTask(plugin, () -> {
                // A configured kick message takes precedence over the message file's text, and
                // ampersand codes are turned into section signs.
                String msg = config.getString("ClientDetection.HackDetection.KickMessage",
                        plugin.getMessages().get("ClientDetection.HackKickMessage", player))
                        .replace("&", "§");
                player.kickPlayer(msg);
            });
        }

        // Each online player with the alert permission is told, with the name shown as that viewer
        // may see it and the nickname suffix filled only for viewers allowed real names.
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.hasPermission(alertPerm)) {
                p.sendMessage(plugin.getMessages().get("ClientDetection.HackAlert", p)
                        .replace("%PLAYER%",   plugin.nameFor(p, player))
                        .replace("%NICK%",     plugin.canSeeRealNames(p) ? plugin.nickSuffixOf(player) : "")
                        .replace("%REASON%",   matchedReason));
            }
        }
    }

    /**
     * Client-specific channels to receive messages on, besides the brand channel registered first
     * in the constructor.
     */
    private static final String[] LISTEN_CHANNELS = {
            "labymod3:main", "labymod:neo", "LMC",
            "lunarclient:pm",
            "badlion:mods"
    };

    public ClientDetector(MuteEssentials plugin) {
        this.plugin = plugin;
        plugin.getServer().getMessenger()
                .registerIncomingPluginChannel(plugin, "minecraft:brand", this);
        for (String channel : LISTEN_CHANNELS) {
            // A failed registration is skipped so the remaining channels and the constructor still
            // complete.
            try {
                plugin.getServer().getMessenger()
                        .registerIncomingPluginChannel(plugin, channel, this);
            } catch (Exception ignored) {}
        }
    }

    @Override
    public void onPluginMessageReceived(@NotNull String channel, @NotNull Player player, byte @NotNull [] data) {
        UUID uuid = player.getUniqueId();

        // Each brand payload overwrites the stored brand before resolving, though resolveClient
        // returns at once if a client name is already set.
        if (channel.equals("minecraft:brand")) {
            detectedBrands.put(uuid, readBrand(data));
            resolveClient(player);
            return;
        }

        // Any other channel is a client-specific channel
        playerChannels.computeIfAbsent(uuid, k -> new HashSet<>()).add(channel);

        // Matches the exact names registered in the constructor, so each listened channel maps to
        // one client name.
        switch (channel) {
            case "labymod3:main", "labymod:neo", "LMC"  -> updateClient(uuid, "LabyMod", player);
            case "lunarclient:pm"                        -> updateClient(uuid, "Lunar Client", player);
            case "badlion:mods"                          -> updateClient(uuid, "Badlion Client", player);
        }
    }

    /**
     * Staff are notified, and through that the hack check run, only when this call stores the
     * player's first name.
     */
    private void updateClient(UUID uuid, String client, Player player) {
        if (!detectedClients.containsKey(uuid)) {
            detectedClients.put(uuid, client);
            notifyStaff(player);
        }
    }

    @EventHandler
    public void onChannelRegister(PlayerRegisterChannelEvent event) {
        UUID uuid    = event.getPlayer().getUniqueId();
        String channel = event.getChannel();
        playerChannels.computeIfAbsent(uuid, k -> new HashSet<>()).add(channel);
        // Prefixes are matched here, unlike the exact names in the message switch, so any channel
        // starting with a known client's name counts; the hack check then runs on every
        // registration, with hackAlerted keeping repeats quiet.
        if      (channel.startsWith("labymod") || channel.equals("LMC"))
            updateClient(uuid, "LabyMod", event.getPlayer());
        else if (channel.startsWith("lunarclient"))
            updateClient(uuid, "Lunar Client", event.getPlayer());
        else if (channel.startsWith("badlion"))
            updateClient(uuid, "Badlion Client", event.getPlayer());
        // Run hack check immediately on every channel registration
        runHackCheck(event.getPlayer());
    }

    private void resolveClient(Player player) {
        UUID uuid = player.getUniqueId();
        if (detectedClients.containsKey(uuid)) return;

        // Order matters: the longer loader name is tested before the shorter one it contains, and
        // only the vanilla check needs an exact match; an unmatched brand leaves client null here.
        String brand = detectedBrands.getOrDefault(uuid, "").toLowerCase();
        String client = null;
        if      (brand.contains("lunarclient")) client = "Lunar Client";
        else if (brand.contains("labymod"))     client = "LabyMod";
        else if (brand.contains("badlion"))     client = "Badlion Client";
        else if (brand.contains("feather"))     client = "Feather Client";
        else if (brand.contains("fabric"))      client = "Fabric";
        else if (brand.contains("neoforge"))    client = "NeoForge";
        else if (brand.contains("forge"))       client = "Forge";
        else if (brand.contains("quilt"))       client = "Quilt";
        else if (brand.equals("vanilla"))       client = "Vanilla";
        if (client != null) detectedClients.put(uuid, client);
        // Remembers whether the brand alone settled the name, since the delayed task must tell
        // that apart from a name set meanwhile by a channel.
        boolean byBrand = client != null;

        // Resolve after a short delay so mod-channel messages can arrive first
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // A channel found meanwhile went through updateClient, which has told staff already.
            boolean notified = !byBrand && detectedClients.containsKey(uuid);
            // Channels are only consulted when no name exists; with several matching channels the
            // first one met in the set's unspecified order wins.
            if (!detectedClients.containsKey(uuid)) {
                Set<String> channels = playerChannels.getOrDefault(uuid, new HashSet<>());
                for (String ch : channels) {
                    if      (ch.startsWith("labymod") || ch.equals("LMC"))    { detectedClients.put(uuid, "LabyMod"); break; }
                    else if (ch.startsWith("lunarclient"))                     { detectedClients.put(uuid, "Lunar Client"); break; }
                    else if (ch.startsWith("badlion"))                         { detectedClients.put(uuid, "Badlion Client"); break; }
                }
                if (!detectedClients.containsKey(uuid)) {
                    // Fall back to the raw brand string, or "Vanilla" if none was received.
                    String raw = detectedBrands.getOrDefault(uuid, "");
                    // Example: an unmatched brand "mybrand" is shown to staff as "mybrand"; no
                    // brand at all gives "Vanilla".
                    detectedClients.put(uuid, raw.isEmpty() ? "Vanilla" : raw);
                }
            }
            // A player gone during the delay has the just-stored name removed again, since the
            // quit handler may already have run; no one is notified.
            if (!player.isOnline()) {
                detectedClients.remove(uuid);
                return;
            }
            // Staff are told here when the brand or the fallback decided the name; a name set by a
            // channel in between was already announced.
            if (!notified) notifyStaff(player);
        }, 20L);
    }

    private void notifyStaff(Player player) {
        FileConfiguration config = plugin.getConfig();
        // With detection switched off this returns before the hack check too, leaving channel
        // registration as the only path to it.
        if (!config.getBoolean("ClientDetection.Enabled", true)) return;
        String perm = config.getString("ClientDetection.NotifyPermission", "muteessentials.clientdetection");
        String client = getClientName(player.getUniqueId());
        for (Player staff : Bukkit.getOnlinePlayers()) {
            // The detected player is never told about themselves.
            if (staff.hasPermission(perm) && !staff.equals(player)) {
                staff.sendMessage(plugin.getMessages().getWithPrefix("ClientDetection.ClientDetected", staff)
                        .replace("%PLAYER%", plugin.nameFor(staff, player))
                        .replace("%NICK%",   plugin.canSeeRealNames(staff) ? plugin.nickSuffixOf(player) : "")
                        .replace("%CLIENT%", client));
            }
        }
        runHackCheck(player);
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Thirty ticks gives the brand payload time to arrive; the server's own brand value is a
        // fallback, and resolveClient then runs only if nothing has named the client yet.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!player.isOnline()) return; // player left before the 30-tick window elapsed
            UUID uuid = player.getUniqueId();
            if (!detectedBrands.containsKey(uuid)) {
                String brand = player.getClientBrandName();
                if (brand != null) detectedBrands.put(uuid, brand);
            }
            if (!detectedClients.containsKey(uuid)) resolveClient(player);
        }, 30L);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        // All four collections are cleared, but a delayed resolve task may still write a name
        // afterwards; it removes that name itself once it sees the player offline.
        detectedClients.remove(uuid);
        detectedBrands.remove(uuid);
        playerChannels.remove(uuid);
        hackAlerted.remove(uuid); // clear hack-alert suppression so reconnects re-trigger
    }

    public String getClientName(UUID uuid) {
        // Falls back to the unknown-client message text when no name is stored.
        return detectedClients.getOrDefault(uuid, plugin.getMessages().get("ClientDetection.UnknownClient"));
    }

    /** Raw client brand string as received via the minecraft:brand channel. Empty string if not yet received. */
    public String getRawBrand(UUID uuid) {
        return detectedBrands.getOrDefault(uuid, "");
    }

    public Set<String> getPlayerChannels(UUID uuid) {
        // An unknown player gets a fresh empty set that is not stored; a known player gets the
        // live set.
        return playerChannels.getOrDefault(uuid, new HashSet<>());
    }

    /**
     * Returns the subset of a player's registered channels that do NOT match any known-mod
     * prefix — i.e. possible client mods not yet covered by {@link #KNOWN_PREFIXES}.
     */
    public List<String> getSuspiciousChannels(UUID uuid) {
        List<String> suspicious = new ArrayList<>();
        // Comparison is case-insensitive against lowercase prefixes: "FML:handshake" is known,
        // while "custom:data" is returned as suspicious.
        for (String ch : getPlayerChannels(uuid)) {
            boolean known = false;
            String lower = ch.toLowerCase();
            for (String prefix : KNOWN_PREFIXES) {
                if (lower.startsWith(prefix)) { known = true; break; }
            }
            if (!known) suspicious.add(ch);
        }
        return suspicious;
    }

    /** Returns true if {@code channel} matches a well-known mod prefix. */
    public boolean isKnownChannel(String channel) {
        // Same case-insensitive prefix rule as getSuspiciousChannels.
        String lower = channel.toLowerCase();
        for (String prefix : KNOWN_PREFIXES) {
            if (lower.startsWith(prefix)) return true;
        }
        return false;
    }

    /** Reads the brand string from the payload, skipping a leading length byte if present. */
    private String readBrand(byte[] data) {
        // An empty payload gives an empty brand, which never matches a brand pattern.
        if (data.length == 0) return "";
        try {
            String full = new String(data, StandardCharsets.UTF_8);
            // The brand channel carries a length-prefixed string; a first character below a space
            // is taken as that prefix and dropped, e.g. a byte 7 followed by "vanilla" yields
            // "vanilla".
            if (!full.isEmpty() && full.charAt(0) < ' ') return full.substring(1).trim();
            return full.trim();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Channel prefixes of vanilla, well-known clients and mods. Channels matching none of
     * these are reported as suspicious.
     */
    private static final String[] KNOWN_PREFIXES = {
            // Vanilla & server-infrastructure
            "minecraft:",           // brand, debug/paper, sign_editor, etc.
            // Mod clients
            "labymod",              // labymod3:main, labymod:neo
            "lunarclient",          // lunarclient:pm
            "badlion",              // badlion:mods
            // Mod loaders and mods
            "worldedit:",           // WorldEdit CUI (WorldEditCUI)
            "fabric:",
            "fabric-",              // e.g. fabric-registry-sync-v0
            "fml:",                 // Forge ModList / Registry
            "forge:",
            "neoforge:",
            "wecui",                // legacy WorldEditCUI
            "axiom:",               // Axiom
            "litematica:",          // Litematica
            "tweakeroo:",           // Tweakeroo
            "malilib:",             // MaLiLib (library)
            "minihud:",
            "itemscroller:",
            "freecam:",
            "replaymod:",
            "xaero",                // Xaero's Minimap / World Map
            "journeymap:",
            "voxelmap:",
            "optifine",             // OptiFine
            "iris:",                // Iris Shaders
            "sodium:",              // Sodium
            "spark:",               // Spark profiler
            "viafabric",            // ViaFabric translation layer
            "viaversion",           // ViaVersion
            "plasmo:",              // Plasmo Voice
    };
}
