package de.pririlor.muteessentials;

import de.pririlor.muteessentials.commands.AdminGUICommand;
import de.pririlor.muteessentials.commands.BanCommand;
import de.pririlor.muteessentials.commands.BasicCommands;
import de.pririlor.muteessentials.commands.CheckCommand;
import de.pririlor.muteessentials.commands.CustomBanCommand;
import de.pririlor.muteessentials.commands.DelWarpCommand;
import de.pririlor.muteessentials.commands.GamemodeCommand;
import de.pririlor.muteessentials.commands.HomeCommand;
import de.pririlor.muteessentials.commands.KickCommand;
import de.pririlor.muteessentials.commands.KitCommand;
import de.pririlor.muteessentials.commands.ListCommand;
import de.pririlor.muteessentials.commands.MaintenanceCommand;
import de.pririlor.muteessentials.commands.MoneyCommand;
import de.pririlor.muteessentials.commands.MsgCommand;
import de.pririlor.muteessentials.commands.MuteCommand;
import de.pririlor.muteessentials.commands.PlayerReportCommand;
import de.pririlor.muteessentials.commands.RankCommand;
import de.pririlor.muteessentials.commands.ReloadCommand;
import de.pririlor.muteessentials.commands.RtpCommand;
import de.pririlor.muteessentials.commands.SetWarpCommand;
import de.pririlor.muteessentials.commands.SpawnCommand;
import de.pririlor.muteessentials.commands.StaffChatCommand;
import de.pririlor.muteessentials.commands.StatsCommand;
import de.pririlor.muteessentials.commands.TeamCommand;
import de.pririlor.muteessentials.commands.TeleportCommand;
import de.pririlor.muteessentials.commands.TimeCommands;
import de.pririlor.muteessentials.commands.ToggleCommand;
import de.pririlor.muteessentials.commands.TpaResponseCommand;
import de.pririlor.muteessentials.commands.UnbanCommand;
import de.pririlor.muteessentials.commands.VanishCommand;
import de.pririlor.muteessentials.commands.WarnCommand;
import de.pririlor.muteessentials.commands.WarpCommand;
import de.pririlor.muteessentials.economy.EconomyService;
import de.pririlor.muteessentials.economy.VaultEconomyProvider;
import de.pririlor.muteessentials.gui.AdminGUI;
import de.pririlor.muteessentials.gui.StatsGUI;
import de.pririlor.muteessentials.gui.TeamGUI;
import de.pririlor.muteessentials.listener.AdvancementListener;
import de.pririlor.muteessentials.listener.ChatListener;
import de.pririlor.muteessentials.listener.ClientDetector;
import de.pririlor.muteessentials.listener.KickPacketListener;
import de.pririlor.muteessentials.listener.LoginListener;
import de.pririlor.muteessentials.listener.NickProtocolListener;
import de.pririlor.muteessentials.listener.VanishListener;
import de.pririlor.muteessentials.module.ModuleManager;
import de.pririlor.muteessentials.module.auction.AuctionHouse;
import de.pririlor.muteessentials.module.teamclaim.ClaimFlagListener;
import de.pririlor.muteessentials.module.teamclaim.TeamClaimListener;
import de.pririlor.muteessentials.module.teamclaim.TeamClaimManager;
import de.pririlor.muteessentials.storage.StorageManager;
import de.pririlor.muteessentials.utils.AutoUpdater;
import de.pririlor.muteessentials.utils.ConfigMerger;
import de.pririlor.muteessentials.utils.ConfigMigrator;
import de.pririlor.muteessentials.utils.ConfigUpgrader;
import de.pririlor.muteessentials.utils.DataManager;
import de.pririlor.muteessentials.utils.MessageManager;
import de.pririlor.muteessentials.utils.PlaceholderHook;
import de.pririlor.muteessentials.utils.PrefixManager;
import de.pririlor.muteessentials.utils.ScoreboardManager;
import de.pririlor.muteessentials.utils.TeleportWarmupManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import lombok.Getter;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public final class MuteEssentials extends JavaPlugin {

    @Getter
    private AutoUpdater autoUpdater;
    @Getter
    private LoginListener loginListener;
    @Getter
    private PrefixManager prefixManager;
    @Getter
    private TeamClaimManager teamClaimManager;
    @Getter
    private TeamClaimListener teamClaimListener;
    @Getter
    private ClientDetector clientDetector;
    @Getter
    private AdminGUI adminGUI;
    @Getter
    private TeamGUI teamGUI;
    @Getter
    private MessageManager messages;
    @Getter
    private DataManager dataManager;
    @Getter
    private ModuleManager moduleManager;
    @Getter
    private ScoreboardManager scoreboardManager;
    @Getter
    private StorageManager storage;
    @Getter
    private EconomyService economy;
    @Getter
    private TeleportWarmupManager warmups;
    private StatsGUI statsGUI;
    @Getter
    private de.pririlor.muteessentials.module.auction.AuctionHouse auctionHouse;

    // manager state
    private final Set<UUID> vanishedPlayers    = new HashSet<>();

    @Getter private final Set<UUID> staffChatToggled   = new HashSet<>();

    /**
     * Names of the commands this plugin registered, checked for conflicts after startup.
     */
    private final java.util.List<String> registeredCommands = new ArrayList<>();

    /**
     * Registers the command's executor (and tab completer if it implements one)
     * only when enabled, and records it so a conflict check can run once the
     * final state is known. A disabled command keeps another plugin's version.

     */
    public void registerCmd(String name, CommandExecutor executor) {
        registerCmd(name, executor, executor instanceof org.bukkit.command.TabCompleter tc ? tc : null);
    }

    /**
     * Registers a command's executor and tab completer directly.

     */
    public void registerCmd(String name, CommandExecutor executor,
            org.bukkit.command.TabCompleter tab) {
        // The enabled check comes before any binding, so a disabled command is neither bound nor
        // recorded and never shows up in the conflict warning.
        if (!isCommandEnabled(name)) return;
        org.bukkit.command.PluginCommand cmd = getCommand(name);
        // A name that plugin.yml doesn't declare has no PluginCommand; it is skipped silently and
        // not recorded.
        if (cmd == null) return;
        cmd.setExecutor(executor);
        if (tab != null) cmd.setTabCompleter(tab);
        // Custom aliases from config, falling back to the legacy config key.
        java.util.List<String> aliases = getConfig().getStringList("Commands." + name + ".aliases");
        // The legacy key is read only when the command's own aliases list is empty: for "ec" with
        // no Commands.ec.aliases, Commands.enderchest.aliases is used.
        if (aliases.isEmpty() && COMMAND_CONFIG_KEYS.containsKey(name)) {
            aliases = getConfig().getStringList("Commands." + COMMAND_CONFIG_KEYS.get(name) + ".aliases");
        }
        if (!aliases.isEmpty()) {
            cmd.setAliases(aliases);
            // Setting aliases on an already registered command doesn't add them to the command
            // map; registering again under the lower-cased plugin name as prefix puts the aliases
            // in.
            org.bukkit.Bukkit.getCommandMap().register(
                    getDescription().getName().toLowerCase(java.util.Locale.ROOT), cmd);
        }
        // The bare command name is recorded here, not its aliases, so only the main name is
        // checked for conflicts.
        registeredCommands.add(name);
    }

    /** One-shot conflict check, run after all plugins have loaded, so a command another plugin also provides doesn't go unnoticed. */
    private void warnCommandConflicts() {
        java.util.Map<String, org.bukkit.command.Command> known =
                org.bukkit.Bukkit.getCommandMap().getKnownCommands();
        java.util.List<String> conflicts = new ArrayList<>();
        for (String name : registeredCommands) {
            java.util.Set<String> others = new java.util.LinkedHashSet<>();
            for (java.util.Map.Entry<String, org.bukkit.command.Command> entry : known.entrySet()) {
                // "someplugin:ban" and "ban" both reduce to "ban"; the LinkedHashSet folds the two
                // entries into one plugin name and keeps first-seen order.
                int idx = entry.getKey().indexOf(':');
                String bare = idx >= 0 ? entry.getKey().substring(idx + 1) : entry.getKey();
                if (!bare.equals(name)) continue;
                // Entries that aren't PluginCommands, such as the server's built-in commands, are
                // never reported as conflicts.
                if (!(entry.getValue() instanceof org.bukkit.command.PluginCommand pc)) continue;
                // Our own entries, including those added by alias re-registration, are excluded by
                // identity.
                if (pc.getPlugin() == this) continue;
                others.add(pc.getPlugin().getName());
            }
            if (!others.isEmpty()) conflicts.add("/" + name + " (" + String.join(", ", others) + ")");
        }
        if (conflicts.isEmpty()) return;
        getLogger().warning("Some MuteEssentials commands are also provided by other plugins: "
                + String.join(", ", conflicts));
        getLogger().warning("To keep another plugin's version of a command, set "
                + "Commands.<name>.enabled: false in config.yml and restart.");
    }

    /** Whether the command (or its config key, for aliased names) is enabled in config.yml. */
    public boolean isCommandEnabled(String cmd) {
        // Precedence is Commands.<cmd>.enabled, then Commands.<legacy>.enabled, then a flat
        // Commands.<cmd> boolean; an explicit value at the new key wins even if the legacy key
        // says otherwise.
        if (getConfig().isSet("Commands." + cmd + ".enabled")) {
            return getConfig().getBoolean("Commands." + cmd + ".enabled", true);
        }
        String legacy = COMMAND_CONFIG_KEYS.get(cmd);
        if (legacy != null && getConfig().isSet("Commands." + legacy + ".enabled")) {
            return getConfig().getBoolean("Commands." + legacy + ".enabled", true);
        }
        // When Commands.<cmd> is a section rather than a boolean (for example it holds only
        // aliases), getBoolean returns the default, so the command stays enabled.
        return getConfig().getBoolean("Commands." + cmd, true);
    }

    @Getter private BanCommand banCommand;

    /** How many nickname changes a player's history keeps (oldest dropped first). */
    private static final int NICK_HISTORY_LIMIT = 30;

    /**
     * The nickname a player currently displays, or {@code null} if they don't have one.
     */
    public String getNickname(Player player) {
        String nick;
        synchronized (getDataManager().lock()) {
            nick = getDataManager().getData().getString("Nicknames." + player.getUniqueId());
        }
        // An empty stored string is treated as no nick, so callers only ever get null or a
        // non-empty nick.
        return (nick == null || nick.isEmpty()) ? null : nick;
    }

    /**
     * The name a player should be shown under: their nickname if set, otherwise
     * their real name.
     */
    public String displayNameOf(Player player) {
        String nick = getNickname(player);
        return nick != null ? nick : player.getName();
    }

    /** {@link #displayNameOf} with colour codes stripped, for plain chat output. */
    public String plainDisplayNameOf(Player player) {
        String nick = getNickname(player);
        if (nick == null) return player.getName();
        String clean = cleanNick(nick);
        // A nick made only of colour codes, such as "&c&l", cleans to empty and falls back to the
        // real name.
        return clean.isEmpty() ? player.getName() : clean;
    }

    /** Whether a name is on the nick blacklist (case-insensitive). */

    public boolean isNickBlacklisted(String name) {

        for (String entry : getConfig().getStringList("Nick.Blacklist")) {

            // The name is compared exactly as passed, ignoring case only; a coloured form such as
            // "&cAdmin" doesn't match an entry "Admin".
            if (entry.equalsIgnoreCase(name)) return true;

        }

        return false;

    }

    /**
     * Names as a given viewer should see them in player lists: vanished players
     * the viewer may not see are omitted, and each online player is shown under
     * their real name when the viewer may see who's behind nick aliases
     * ({@code muteessentials.nick.see}, operators always), or under their
     * nickname otherwise.
     */
    public List<String> visibleNamesFor(CommandSender viewer) {
        List<String> names = new ArrayList<>();
        boolean realNames = canSeeRealNames(viewer);
        for (Player online : Bukkit.getOnlinePlayers()) {
            // Non-player senders skip the vanish check and see every online player.
            if (viewer instanceof Player v && !maySee(v, online)) {
                continue; // vanished and hidden from this viewer
            }
            // Real-name viewers get bare account names here, without the nick suffix that nameFor
            // adds.
            names.add(realNames ? online.getName() : plainDisplayNameOf(online));
        }
        return names;
    }

    /** Whether a command sender may see who's behind nick aliases (operators always, otherwise the nick.see permission). */
    public boolean canSeeRealNames(CommandSender viewer) {
        if (viewer instanceof Player p) {
            return p.isOp() || p.hasPermission("muteessentials.nick.see");
        }
        // Every non-player sender, including command blocks, is treated like the console.
        return true; // console
    }

    /**
     * How {@code subject} may appear to {@code viewer} in list output: with
     * nick-seers their real name plus the nick suffix;
     * everyone else sees the nick instead of the name.
     */
    public String nameFor(CommandSender viewer, Player subject) {
        if (!canSeeRealNames(viewer)) return displayNameOf(subject);
        // For a player "Steve" with a nick, this gives "Steve" followed by the NickSuffix message
        // with %NICK% filled in.
        return subject.getName() + nickSuffixOf(subject);
    }

    /** The nick suffix appended to real names (the {@code ClientDetection.NickSuffix} message, empty without a nick). */
    public String nickSuffixOf(Player player) {
        String nick = getNickname(player);
        if (nick == null) return "";
        // '&' becomes '§' so the nick keeps its colours inside the suffix, unlike cleanNick, which
        // strips them.
        return getMessages().get("ClientDetection.NickSuffix")
                .replace("%NICK%", nick.replace("&", "§"));
    }

    /**
     * Whether a name belongs to a real account rather than a nickname - i.e. an
     * exactly-matching online player or an offline player we've already seen. Used
     * to stop nicks from impersonating real names on commands that target players.
     * Never does a blocking lookup.
     */
    public boolean realAccountExists(String name) {
        if (Bukkit.getPlayerExact(name) != null) return true;
        OfflinePlayer cached = Bukkit.getOfflinePlayerIfCached(name);
        // Only names in Bukkit's offline-player cache count; an entry without a name is treated as
        // unknown, and no profile lookup is made.
        return cached != null && cached.getName() != null;
    }

    /**
     * Resolves a name typed on a player-targeting command to an online player.
     * Exact account names take precedence: the player only resolves when no real
     * account exists under {@code name}, and then - only then - a nickname match
     * is accepted (unique matches only). This keeps unambiguous nicknames usable
     * while never letting a nick shadow a real name or collide between two
     * users' identical nicknames.
     */
    public Player resolvePlayer(String name) {
        if (name == null || name.isEmpty()) return null;
        Player exact = Bukkit.getPlayerExact(name);
        if (exact != null) return exact;
        // A name held by an offline account that Bukkit has cached resolves to nobody, even if an
        // online player uses it as a nick.
        if (realAccountExists(name)) return null; // real name reserved for its holder
        Player match = null;
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (plainDisplayNameOf(online).equalsIgnoreCase(name)) {
                // Two online players whose cleaned nicks match the name case-insensitively give
                // null, not the first one found.
                if (match != null) return null; // ambiguous nick - pick nobody
                match = online;
            }
        }
        return match;
    }

    /** Whether a player accepts teleport requests (their {@code /tptoggle} setting; on by default). */
    public boolean acceptsTeleportRequests(Player player) {
        return getDataManager().getData().getBoolean("Toggles." + player.getUniqueId() + ".tpa", true);
    }

    /** Whether a player receives private messages ({@code /msgtoggle}; on by default). */
    public boolean acceptsPrivateMessages(Player player) {
        return acceptsPrivateMessages(player.getUniqueId());
    }

    /** Whether the player with the given (possibly offline) UUID receives private messages ({@code /msgtoggle}; on by default). */
    public boolean acceptsPrivateMessages(UUID uuid) {
        // An absent key means the player accepts messages.
        return getDataManager().getData().getBoolean("Toggles." + uuid + ".msg", true);
    }

    /** Stores one of a player's personal toggles ({@code tpa} / {@code msg}) and saves the data file. */
    public void setToggle(Player player, String key, boolean enabled) {
        // Written under the same data lock that getNickname reads under.
        synchronized (getDataManager().lock()) {
            getDataManager().getData().set("Toggles." + player.getUniqueId() + "." + key, enabled);
        }
        // Saved outside the lock, like setNickname.
        getDataManager().save();
    }

    /**
     * Resolves a name to an {@link OfflinePlayer} without ever blocking the
     * calling thread: online players and Bukkit's cache answer on the spot, and
     * only an unknown name triggers a lookup, which runs off the main thread
     * before the result is handed back on the main thread.
     */
    public void resolveOfflinePlayerAsync(String name,
            java.util.function.Consumer<OfflinePlayer> callback) {
        // resolvePlayer may match a nickname here, so a nick can resolve to an online player; in
        // this branch and the cached branch the callback runs synchronously on the calling thread.
        Player online = resolvePlayer(name);
        if (online != null) {
            callback.accept(online);
            return;
        }
        OfflinePlayer cached = Bukkit.getOfflinePlayerIfCached(name);
        if (cached != null) {
            callback.accept(cached);
            return;
        }
        // getOfflinePlayer(String) may block on a profile lookup, so it runs async; the callback
        // is then always handed back to the main thread.
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            // Bukkit returns an OfflinePlayer even for an unknown name, so the callback never
            // receives null from this branch.
            OfflinePlayer looked = Bukkit.getOfflinePlayer(name);
            Bukkit.getScheduler().runTask(this, () -> callback.accept(looked));
        });
    }

    /**
     * Sets (or clears, when {@code nick} is {@code null}) a player's nickname and
     * persists it.
     */
    public void setNickname(Player player, String nick) {
        // The previous nick is read before the write so the history check can tell a real change
        // from clearing nothing.
        String previous = getNickname(player);
        synchronized (getDataManager().lock()) {
            getDataManager().getData().set("Nicknames." + player.getUniqueId(), nick);
            // Append to the alias history - capped at NICK_HISTORY_LIMIT, oldest first - for
            // operator traceability (which real name used which nick, when).
            if (nick != null || previous != null) {
                // A clear when no nick was set writes no entry, so the history never holds two
                // empty entries in a row from repeated clears.
                recordNickHistory(player, nick);
            }
        }
        // The save happens after the lock is released, so the data lock is not held while writing
        // to storage.
        getDataManager().save();
    }

    /**
     * Appends an entry to the nick history:
     * {@code v2;<epoch-millis>;<rank>;<nick>} - a cleared nick is
     * written as an empty nick, so the history shows when the alias ended.
     * The rank is the player's stored {@code NickRanks} entry.
     */
    private void recordNickHistory(Player player, String nick) {
        String path = "NickHistory." + player.getUniqueId();
        java.util.List<String> history = new java.util.ArrayList<>(
                getDataManager().getData().getStringList(path));
        // A cleared nick records an empty rank as well as an empty nick.
        String rank = nick == null
                ? ""
                : getDataManager().getData().getString("NickRanks." + player.getUniqueId(), "");
        // An entry looks like "v2;<millis>;vip;&bShadow"; the nick is stored raw with its colour
        // codes.
        history.add("v2;" + System.currentTimeMillis() + ";"
                + (rank == null ? "" : rank) + ";" + (nick == null ? "" : nick));
        // After adding the 31st entry the oldest one is dropped, leaving 30.
        while (history.size() > NICK_HISTORY_LIMIT) {
            history.remove(0);
        }
        // The caller holds the data lock while this runs, so the read, trim and write of the list
        // happen together.
        getDataManager().getData().set(path, history);
    }

    /** Raw alias-history entries of a player by UUID (oldest first) - persistent, lookups even for offline names. */
    public java.util.List<String> getNickHistory(java.util.UUID uuid) {
        // An unknown UUID gives an empty list, never null.
        return getDataManager().getData().getStringList("NickHistory." + uuid);
    }

    // Main-thread mirror of each online player's cleaned nick - ProtocolLib's
    // listener callbacks run off-thread and use this cache rather than touching
    // Bukkit or the config store.
    private final java.util.Map<java.util.UUID, String> overheadNickCache = new java.util.concurrent.ConcurrentHashMap<>();

    public static final String CHANGELOG_URL = "https://wiki.docs-host.example/docs/plugin/changelog";
    public static final String SUPPORT_URL = "https://discord.gg/example-invite";

    /** Whether name tags show someone's nick instead of their real name ({@code PrefixSystem.NickOverheadName}, ProtocolLib required). */
    public boolean nickOverheadEnabled() {
        // Both parts are re-read on every call, so a config reload turns the feature on or off
        // without a restart.
        return getConfig().getBoolean("PrefixSystem.NickOverheadName", false)
                && org.bukkit.Bukkit.getPluginManager().isPluginEnabled("ProtocolLib");
    }

    /** A nickname with colour codes (both &amp; and § forms) stripped - real names cannot express colours. */
    private String cleanNick(String nick) {
        // '&' is turned into '§' first because stripColor only knows the '§' form; "&cBob" becomes
        // "Bob".
        return org.bukkit.ChatColor.stripColor(nick.replace('&', '§'));
    }

    /**
     * The entity name a player shows to other players: their nickname when the
     * nick overhead feature is on and a nick is set, otherwise their real name.
     * Main-thread callers; the packet listener uses the cache instead.
     */
    public String overheadNameOf(Player player) {
        if (!nickOverheadEnabled()) return player.getName();
        String nick = getNickname(player);
        if (nick == null) return player.getName();
        String clean = cleanNick(nick);
        return clean.isEmpty() ? player.getName() : clean;
    }

    /** The cached overhead nick of a player by UUID, or {@code null} when none is set. */
    public String getOverheadNickCached(java.util.UUID uuid) {
        return overheadNickCache.get(uuid);
    }

    /** Re-caches a player's overhead nick, or drops it when the feature is off or no nick is set. */
    public void updateOverheadCache(Player player) {
        if (!nickOverheadEnabled()) {
            overheadNickCache.remove(player.getUniqueId());
            return;
        }
        String nick = getNickname(player);
        String clean = nick == null ? "" : cleanNick(nick);
        // The cache holds only non-empty cleaned nicks; a missing entry means the real name is
        // shown.
        if (clean.isEmpty()) overheadNickCache.remove(player.getUniqueId());
        else overheadNickCache.put(player.getUniqueId(), clean);
    }

    /**
     * Whether {@code viewer} may see {@code subject} at all: players who aren't
     * vanished always, vanished ones only with the permission set in
     * {@code Vanish.SeeVanishedPermission}.
     */
    public boolean maySee(Player viewer, Player subject) {
        if (!vanishedPlayers.contains(subject.getUniqueId())) return true;
        // The permission name is read on every call; the default applies only when the key is
        // missing.
        return viewer.hasPermission(getConfig().getString("Vanish.SeeVanishedPermission", "muteessentials.vanish.see"));
    }

    /**
     * Hides {@code player} from every other viewer and re-shows them 2 ticks
     * later to those who may see them, so viewer clients re-read the (possibly
     * new) name.
     */
    public void refreshOverhead(Player player) {
        if (!nickOverheadEnabled()) return;
        for (Player viewer : org.bukkit.Bukkit.getOnlinePlayers()) {
            // The subject is skipped because a player isn't hidden from themself.
            if (viewer.equals(player)) continue;
            viewer.hidePlayer(this, player);
        }
        org.bukkit.Bukkit.getScheduler().runTaskLater(this, () -> {
            for (Player recipient : org.bukkit.Bukkit.getOnlinePlayers()) {
                if (!recipient.isOnline() || !player.isOnline()) continue; // left during the 2 ticks
                if (recipient.equals(player)) continue;
                // A vanished subject is re-shown only to viewers with the see-vanished permission,
                // so the refresh doesn't reveal them.
                if (maySee(recipient, player)) recipient.showPlayer(this, player);
            }
        }, 2L);
    }

    /**
     * Whether a player is currently muted - live per the clock, so a mute whose
     * duration ran out while the player is online stops applying without
     * re-joining; the expired data entry is cleaned up.
     */
    public boolean isMuted(Player player) {
        // With the mute system off nobody counts as muted, and stored mute entries are left
        // untouched for when it is turned back on.
        if (!getConfig().getBoolean("MuteSystem.Enabled", true)) return false;
        String uuid = player.getUniqueId().toString();
        FileConfiguration data = getDataManager().getData();
        if (!data.isSet("MutedPlayers." + uuid)) return false;
        // A missing unmuteTime reads as 0, which is always in the past, so such an entry counts as
        // expired and is deleted here; only -1 means permanent.
        long unmuteTime = data.getLong("MutedPlayers." + uuid + ".unmuteTime");
        // The mute ends at unmuteTime itself: with unmuteTime 5000, a check at 5000 ms already
        // lifts it and removes the entry.
        if (unmuteTime != -1 && System.currentTimeMillis() >= unmuteTime) {
            data.set("MutedPlayers." + uuid, null);
            getDataManager().save();
            return false;
        }
        return true;
    }

    public boolean isVanished(UUID uuid) {
        return vanishedPlayers.contains(uuid);
    }

    public void addVanished(UUID uuid) {
        vanishedPlayers.add(uuid);
    }

    public void removeVanished(UUID uuid) {
        vanishedPlayers.remove(uuid);
    }

    /**
     * This jar, the way the server loaded it - straight from {@code plugins/}, or
     * remapped under {@code plugins/.paper-remapped/} on Paper servers.
     */
    public java.io.File getPluginJar() {
        return getFile();
    }

    /**
     * Renames this jar in {@code plugins/} to {@code MuteEssentials-<version>.jar},
     * or replaces a jar there that holds another version with the running copy.
     */
    private void renameJarToVersion() {

        java.io.File running = getPluginJar();
        if (running == null || !running.isFile()) return;

        java.io.File original = running;
        // For plugins/.paper-remapped/X.jar the jar to tidy is plugins/X.jar.
        if (running.getParentFile() != null && ".paper-remapped".equals(running.getParentFile().getName())) {
            original = new java.io.File(running.getParentFile().getParentFile(), running.getName());
        }

        String version = getDescription().getVersion();
        java.io.File target = new java.io.File(original.getParentFile(), "MuteEssentials-" + version + ".jar");

        try {
            // An unreadable jar or one without plugin.yml gives null, which counts as a different
            // version.
            if (!version.equals(versionInside(original))) {
                // the jar in plugins/ holds another version - replace it with the running copy
                if (running.equals(original)) return; // straight from plugins/, nothing stale to overwrite
                // The copy comes first and the old jar is deleted only afterwards, so a failed
                // copy leaves the old jar in place.
                java.nio.file.Files.copy(running.toPath(), target.toPath(),
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                // When the old jar already had the target name, the copy overwrote it and there is
                // nothing left to delete.
                if (!original.equals(target)) {
                    java.nio.file.Files.deleteIfExists(original.toPath());
                }
                getLogger().info("Replaced " + original.getName()
                        + " with " + target.getName() + " after the update.");
                return;
            }
            // An existing file with the versioned name is never overwritten here; the old jar is
            // then kept as it is.
            if (original.equals(target) || target.exists()) return; // already tidy
            // renameTo reports failure by returning false, so a failed rename is silent.
            if (original.renameTo(target)) {
                getLogger().info("Renamed " + original.getName()
                        + " to " + target.getName() + " after the update.");
            }
        } catch (Exception e) {
            getLogger().warning("Could not tidy up the plugin jar after the update: " + e.getMessage());
        }
    }

    /** Reads the plugin version out of another jar's plugin.yml without loading it. */
    private static String versionInside(java.io.File jar) {
        // Any read or parse error yields null rather than an exception.
        if (!jar.isFile()) return null;
        try (java.util.jar.JarFile file = new java.util.jar.JarFile(jar)) {
            java.util.zip.ZipEntry entry = file.getEntry("plugin.yml");
            if (entry == null) return null;
            try (java.io.InputStream in = file.getInputStream(entry)) {
                org.bukkit.configuration.file.YamlConfiguration yaml = new org.bukkit.configuration.file.YamlConfiguration();
                yaml.loadFromString(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
                return yaml.getString("version");
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Clears out files a previous run left behind in {@code plugins/} - update
     * downloads that never reloaded, an aborted write's {@code .tmp}, and
     * superseded backups (only the newest is kept as a last-resort restore point).
     * The jar that's currently running is never touched.
     */
    private void cleanupLeftovers() {
        java.io.File jar = getPluginJar();
        // Without a jar file the versioned name is assumed.
        String current = jar == null ? "MuteEssentials-" + getDescription().getVersion() + ".jar" : jar.getName();
        java.io.File pluginsFolder = getDataFolder().getParentFile();
        deleteLeftovers(pluginsFolder, current);
        // The update folder may be missing; deleteLeftovers returns when listFiles gives null.
        deleteLeftovers(org.bukkit.Bukkit.getUpdateFolderFile(), current); // an unfinished startup update
        java.io.File[] dataFiles = getDataFolder().listFiles();
        // Only the top level of the data folder is scanned, not subfolders.
        if (dataFiles != null) for (java.io.File file : dataFiles) {
            // .tmp files of an aborted write
            if (file.isFile() && file.getName().endsWith(".tmp") && file.delete()) {
                getLogger().info("Removed the leftover file " + file.getName() + ".");
            }
        }
    }

    /**
     * Deletes one folder's MuteEssentials leftovers: {@code .tmp} files (aborted
     * saves/updates) other than the running jar, and all but the newest
     * {@code .backup}.
     */
    private void deleteLeftovers(java.io.File folder, String currentJarName) {
        java.io.File[] files = folder == null ? null : folder.listFiles();
        if (files == null) return;
        java.util.List<java.io.File> backups = new java.util.ArrayList<>();
        for (java.io.File file : files) {
            // Only files whose names start with "MuteEssentials" are considered.
            if (!file.isFile() || !file.getName().startsWith("MuteEssentials")) continue;
            if (file.getName().endsWith(".tmp")) {
                if (file.delete()) getLogger().info("Removed the leftover file " + file.getName() + ".");
            } else if (file.getName().endsWith(".backup")) {
                backups.add(file);
            }
        }
        // Newest first by modification time, so index 0 is the one backup that is kept.
        backups.sort(java.util.Comparator.comparingLong(java.io.File::lastModified).reversed());
        for (int i = 1; i < backups.size(); i++) {
            if (backups.get(i).delete()) getLogger().info("Removed the outdated backup " + backups.get(i).getName() + ".");
        }
    }

    @Override
    public void onDisable() {
        // Shutdown runs in reverse start order: the scoreboard, which started after the modules,
        // stops before them.
        if (scoreboardManager != null) scoreboardManager.stop();
        // Null when the start failed before they were made.
        if (moduleManager != null) moduleManager.disableAll();
        // Data is flushed after the modules are disabled so writes they make while disabling are
        // saved, and before storage is shut down.
        if (dataManager != null) dataManager.flush();
        if (storage != null) storage.shutdown();
        // The jar is tidied last, once everything else has shut down.
        renameJarToVersion();
    }

    public void setAuctionHouse(AuctionHouse ah) { this.auctionHouse = ah; }

    public void registerEvent(Listener... listeners) {
        for (Listener l : listeners) {
            Bukkit.getPluginManager().registerEvents(l, this);
        }
    }

    /**
     * Maps a short command name to its older config key; Map.of makes it immutable.
     */
    private static final java.util.Map<String, String> COMMAND_CONFIG_KEYS = java.util.Map.of(
            "ec", "enderchest",
            "sc", "staffchat",
            "bl", "blocklog"
    );


    @Override
    public void onEnable() {
        printStartBanner();
        // Runs before the config is loaded; it needs only the jar file and the data folder.
        cleanupLeftovers(); // previous run's update downloads, aborted .tmp files, old backups
        // --- Configuration ---
        saveDefaultConfig();
        ConfigUpgrader.run(this);
        // Upgrade and migration come before the merge so defaults fill gaps in the migrated
        // layout.
        ConfigMigrator.migrateAll(this);
        if (getConfig().getBoolean("Config.MergeDefaults", true)) {
            // Fill in new default keys and messages from the bundled resources.
            ConfigMerger.mergeBundled(this, "config.yml");
            ConfigMerger.mergeBundled(this, "messages-de.yml");
            ConfigMerger.mergeBundled(this, "messages-en.yml");
        }
        // The merge writes the files on disk, so the in-memory config must be reloaded to see the
        // new keys.
        reloadConfig(); // pick up merged default values
        this.messages = new MessageManager(this);
        this.storage = new StorageManager(this);
        // Storage is set up before DataManager and before attachMySql, which takes the connection
        // from it.
        this.storage.init();
        this.dataManager = new DataManager(this);
        if (this.storage.isMySql()) {
            this.storage.migrateIfNeeded();
            this.dataManager.attachMySql(this.storage.getMySql());
        }
        this.economy = new EconomyService(this);
        this.warmups = new TeleportWarmupManager(this);
        new de.pririlor.muteessentials.utils.ErrorReporter(this).install();
        new de.pririlor.muteessentials.utils.ServerHeartbeat(this).start();


        this.autoUpdater = new AutoUpdater(this);
        this.prefixManager = new PrefixManager(this);
        this.loginListener = new LoginListener(this);
        this.clientDetector = new ClientDetector(this);
        this.adminGUI = new AdminGUI(this);
        this.teamGUI = new TeamGUI(this);
        this.statsGUI = new StatsGUI(this);


        // --- Commands ---
        registerCmd("gamemode", new GamemodeCommand(this));
        HomeCommand homeCmd = new HomeCommand(this);
        registerCmd("home", homeCmd, homeCmd);
        TeleportCommand tpCmd = new TeleportCommand(this);
        registerCmd("tpa", tpCmd, tpCmd);
        registerCmd("tpahere", tpCmd, tpCmd);
        ToggleCommand toggleCmd = new ToggleCommand(this);
        registerCmd("tptoggle", toggleCmd, toggleCmd);
        registerCmd("msgtoggle", toggleCmd, toggleCmd);
        // Gets the same TeleportCommand instance, so responses act on the requests that instance
        // holds.
        TpaResponseCommand tpaResp = new TpaResponseCommand(this, tpCmd);
        registerCmd("tpaccept", tpaResp);
        registerCmd("tpadeny", tpaResp);
        banCommand = new BanCommand(this);
        registerCmd("ban", banCommand);
        registerCmd("unban", new UnbanCommand(this));
        CustomBanCommand customBan = new CustomBanCommand(this);
        registerCmd("customban", customBan, customBan);
        KickCommand kickCmd = new KickCommand(this);
        registerCmd("kick", kickCmd, kickCmd);
        registerCmd("mute", new MuteCommand(this));
        registerCmd("team", new TeamCommand(this));
        RankCommand rankCmd = new RankCommand(this);
        registerCmd("rank", rankCmd, rankCmd);
        registerCmd("vanish", new VanishCommand(this));
        CheckCommand checkCmd = new CheckCommand(this);
        registerCmd("check", checkCmd, checkCmd);
        // admingui and mues skip registerCmd: they can't be disabled in config and aren't in the
        // conflict check.
        getCommand("admingui").setExecutor(new AdminGUICommand(this));
        WarpCommand warpCmd = new WarpCommand(this);
        registerCmd("warp", warpCmd, warpCmd);
        registerCmd("setwarp", new SetWarpCommand(this));
        DelWarpCommand delWarpCmd = new DelWarpCommand(this);
        registerCmd("delwarp", delWarpCmd, delWarpCmd);
        SpawnCommand spawnCmd = new SpawnCommand(this);
        registerCmd("spawn", spawnCmd);
        registerCmd("setspawn", spawnCmd);
        RtpCommand rtpCmd = new RtpCommand(this);
        registerCmd("rtp", rtpCmd);
        // RtpCommand is also registered as a listener.
        registerEvent(rtpCmd);
        KitCommand kitCmd = new KitCommand(this);
        registerCmd("kit", kitCmd, kitCmd);
        MsgCommand msgCmd = new MsgCommand(this);
        registerCmd("msg", msgCmd, msgCmd);
        registerCmd("r", msgCmd);
        MaintenanceCommand maintCmd = new MaintenanceCommand(this);
        registerCmd("maintenance", maintCmd, maintCmd);
        // "sc" is enabled and aliased through its legacy key "staffchat".
        registerCmd("sc", new StaffChatCommand(this));
        MoneyCommand moneyCmd = new MoneyCommand(this);
        for (String c : new String[]{"money", "pay", "baltop", "eco"}) registerCmd(c, moneyCmd, moneyCmd);
        getCommand("mues").setExecutor(new ReloadCommand(this));
        WarnCommand warnCmd = new WarnCommand(this);
        registerCmd("warn", warnCmd, warnCmd);
        PlayerReportCommand reportCmd = new PlayerReportCommand(this);
        registerCmd("report", reportCmd, reportCmd);
        registerCmd("reports", reportCmd, reportCmd);
        StatsCommand statsCmd = new StatsCommand(this, statsGUI);
        registerCmd("stats", statsCmd, statsCmd);
        registerCmd("list", new ListCommand(this));
        BasicCommands basicCmds = new BasicCommands(this);
        // "ec" falls back to the "enderchest" config key.
        for (String c : new String[]{"heal", "feed", "repair", "fly", "speed", "back", "invsee", "ec", "nick", "unnick", "clearchat", "seen", "playtime"}) {
            registerCmd(c, basicCmds, basicCmds);
        }
        registerEvent(basicCmds);
        TimeCommands timeCmds = new TimeCommands(this);
        for (String c : new String[]{"day", "night", "weatherclear", "sun", "rain", "thunder"}) {
            registerCmd(c, timeCmds);
        }


        this.teamClaimManager = new TeamClaimManager(this);
        this.teamClaimListener = new TeamClaimListener(this, teamClaimManager);


        // --- Listeners ---
        registerEvent(new ChatListener(this), this.loginListener, new VanishListener(this),
                clientDetector, adminGUI, this.teamClaimListener, teamGUI,
                new ClaimFlagListener(this), statsGUI, tpCmd, homeCmd, msgCmd, this.warmups,
                new AdvancementListener(this));

        // Module system after the core commands and listeners
        this.moduleManager = new ModuleManager(this);
        // Modules start only after the core commands and listeners are in place.
        this.moduleManager.enableAll();

        // Scoreboard starts after the modules
        this.scoreboardManager = new ScoreboardManager(this);
        this.scoreboardManager.start();


        if (Bukkit.getPluginManager().isPluginEnabled("ProtocolLib")) {
            new KickPacketListener(this).register();
            new NickProtocolListener(this).register();
            getLogger().info("ProtocolLib integration enabled!");
        }
        // Fill the overhead nick cache for players already online.
        if (nickOverheadEnabled()) {
            // Fills the cache only for players who are online when the plugin enables.
            for (Player online : Bukkit.getOnlinePlayers()) updateOverheadCache(online);
        }
        if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            new PlaceholderHook(this).register();
            getLogger().info("PlaceholderAPI integration enabled!");
        }
        if (getConfig().getBoolean("Economy.VaultHook", true)
                && Bukkit.getPluginManager().isPluginEnabled("Vault")) {
            try {
                // Highest priority makes Vault prefer this provider over lower-priority ones;
                // catching Throwable also covers linkage errors from Vault classes.
                Bukkit.getServicesManager().register(net.milkbowl.vault.economy.Economy.class,
                        new VaultEconomyProvider(this), this, org.bukkit.plugin.ServicePriority.Highest);
                getLogger().info("Registered as Vault economy provider!");
            } catch (Throwable t) { // Vault is an optional dependency
                getLogger().warning("Vault hook failed: " + t.getMessage());
            }
        }
        try { // bStats metrics are optional - never fail startup over telemetry
            // The id is read even when metrics are off, but it is used only when they are on.
            int pluginId = getConfig().getInt("Metrics.PluginId", 0);
            if (getConfig().getBoolean("Metrics.Enabled", true)) {
                new org.bstats.bukkit.Metrics(this, pluginId);
                getLogger().info("bStats metrics enabled (id: " + pluginId + ")");
            }
        } catch (Throwable t) {
            getLogger().warning("bStats init failed: " + t.getMessage());
        }
        autoUpdater.checkAsync(true);
        autoUpdater.startPeriodicCheck();
        // Deferred one tick so other plugins' commands are registered by then.
        org.bukkit.Bukkit.getScheduler().runTask(this, this::warnCommandConflicts);
        getLogger().info("Plugin successfully enabled!");
    }

    private void printStartBanner(){
        String version = getDescription().getVersion();
        getLogger().info("█▀▄▀█ █░█ ▀█▀ █▀▀ █▀▀ █▀ █▀ █▀▀ █▄░█ ▀█▀ █ ▄▀█ █░░ █▀");
        getLogger().info("█░▀░█ █▄█ ░█░ ██▄ ██▄ ▄█ ▄█ ██▄ █░▀█ ░█░ █ █▀█ █▄▄ ▄█");
        getLogger().info("Version: " + version);
        getLogger().info("Questions or problems? Reach out to PluginDev on Discord: https://discord.gg/example-invite");
    }

}
