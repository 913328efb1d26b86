/*
 * Handles the server-list ping, the login gate, joins and quits, reading settings from the plugin
 * config and persistent player and plugin state from the data manager's data file. A login passes
 * two handlers: the default-priority one applies maintenance mode and stored bans, and the MONITOR
 * one rewrites the kick text for outdated clients, a full server and the whitelist. A join
 * replaces the vanilla join line, hands out a first-join kit, and schedules update, changelog,
 * setup and welcome messages at staggered tick delays. It also teleports new players to the saved
 * spawn and refreshes nick, tab name and scoreboard. Several config sections fall back to an older
 * key when the newer one is unset.
 */
package de.pririlor.muteessentials.listener;

import de.pririlor.muteessentials.MuteEssentials;
import de.pririlor.muteessentials.utils.PrefixManager;
import de.pririlor.muteessentials.utils.ProtocolVersions;

import java.util.List;
import java.util.Map;

import me.clip.placeholderapi.PlaceholderAPI;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.ServerListPingEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Holds only the plugin reference and reads config and data through it on every call instead of
 * caching them.
 */
public class LoginListener implements Listener {

    /**
     * Source of config, data manager, messages, prefix manager and the nick, vanish and scoreboard
     * helpers used by the handlers.
     */
    private final MuteEssentials plugin;

    public LoginListener(MuteEssentials plugin) {
        this.plugin = plugin;
    }

    // =========================================================================
    // Custom Ping / MOTD
    // Supports two config keys for backwards compat:
    //   New: ServerListMOTD.Enabled / ServerListMOTD.Line1 / ServerListMOTD.Line2
    //   Old: ServerMOTD.Enabled     / ServerMOTD.Line1     / ServerMOTD.Line2
    // =========================================================================
    @EventHandler
    public void onPing(ServerListPingEvent event) {
        FileConfiguration config = plugin.getConfig();

        // Check both key variants for backwards compatibility
        boolean enabled = config.isSet("ServerListMOTD.Enabled")
                ? config.getBoolean("ServerListMOTD.Enabled")
                : config.isSet("ServerMOTD.Enabled") && config.getBoolean("ServerMOTD.Enabled");

        // Because isSet selects the new key whenever it is present, an explicit
        // ServerListMOTD.Enabled of false wins over an old ServerMOTD.Enabled of true; with
        // neither key set the server's own MOTD is left alone.
        if (!enabled) return;

        // Try both key variants for lines
        String line1Key = config.isSet("ServerListMOTD.Line1") ? "ServerListMOTD.Line1" : "ServerMOTD.Line1";
        // Each line picks its key on its own, so Line1 can come from the new section while Line2
        // still comes from the old one.
        String line2Key = config.isSet("ServerListMOTD.Line2") ? "ServerListMOTD.Line2" : "ServerMOTD.Line2";

        // The empty default keeps replace from running on null when neither key exists; every '&'
        // becomes a section sign, literal ampersands included.
        String line1 = config.getString(line1Key, "").replace("&", "§");
        String line2 = config.getString(line2Key, "").replace("&", "§");

        // Only when both lines are empty does the default MOTD stay; with one empty line the break
        // is still sent, e.g. "Hi" and "" give "Hi\n".
        if (line1.isEmpty() && line2.isEmpty()) return;

        event.setMotd(line1 + "\n" + line2);
    }

    // =========================================================================
    // Login-Check: Wartungsmodus + Ban-Prüfung
    // =========================================================================
    @EventHandler
    public void onPlayerLogin(PlayerLoginEvent event) {
        Player player = event.getPlayer();
        // The UUID string is the key under BannedPlayers in the data file.
        String uuid = player.getUniqueId().toString();
        FileConfiguration config = plugin.getConfig();
        FileConfiguration data   = plugin.getDataManager().getData();

        // ------------------------------------------------------------------
        // Wartungsmodus
        // ------------------------------------------------------------------
        if (config.getBoolean("Maintenance.Enabled", false)) {
            String bypassPerm = config.getString(
                    "Maintenance.BypassPermission", "muteessentials.maintenance.bypass");

            // Either the configured bypass permission or operator status lets the player through
            // during maintenance.
            if (!player.hasPermission(bypassPerm) && !player.isOp()) {
                String msg = plugin.getMessages().get("Maintenance.KickMessage", player)
                        .replace("%DISCORD%", config.getString("General.DiscordURL",
                                "https://discord.gg/yourserver"));

                // Returning here skips the ban check; the MONITOR handler later replaces a
                // KICK_OTHER message only if it contains "Outdated" or "outdated".
                event.disallow(PlayerLoginEvent.Result.KICK_OTHER, msg);
                return;
            }
        }

        // ------------------------------------------------------------------
        // Ban-Prüfung
        // ------------------------------------------------------------------
        if (config.getBoolean("BanSystem.Enabled", true)
                && data.isSet("BannedPlayers." + uuid)) {

            long banTime   = data.getLong("BannedPlayers." + uuid + ".banTime", 0L);
            // -1 marks a permanent ban and is also the value when the entry has no unbanTime.
            long unbanTime = data.getLong("BannedPlayers." + uuid + ".unbanTime", -1L);

            // unbanTime is in epoch seconds and is compared to the current time in seconds; with
            // unbanTime 1000 and now 1000 the ban counts as expired, the entry is removed and
            // saved, and the login goes ahead.
            if (unbanTime != -1L && (System.currentTimeMillis() / 1000L) >= unbanTime) {
                data.set("BannedPlayers." + uuid, null);
                plugin.getDataManager().save();
                return;
            }

            // A missing reason or banner falls back to the localized unknown-reason and
            // server-name messages.
            String reason  = data.getString("BannedPlayers." + uuid + ".reason",
                    plugin.getMessages().get("General.UnknownReason", player));
            String banner  = data.getString("BannedPlayers." + uuid + ".banner",
                    plugin.getMessages().get("General.ServerName", player));
            // The remaining time is unbanTime minus now in seconds, e.g. 5000 - 4400 = 600 passed
            // to formatDuration; it is positive here because expired bans returned above.
            String duration = (unbanTime == -1L)
                    ? plugin.getMessages().get("General.Permanent", player)
                    : plugin.getMessages().formatDuration(
                    unbanTime - (System.currentTimeMillis() / 1000L), player);

            String discord = config.getString("General.DiscordURL",
                    "https://discord.gg/yourserver");

            String kickMsg = plugin.getMessages().get("BanSystem.KickMessage", player)
                    .replace("%REASON%",   reason)
                    .replace("%DURATION%", duration)
                    .replace("%BANNER%",   banner)
                    .replace("%DISCORD%",  discord);

            // The console line adds the connecting address so a ban hit can be traced to its
            // source.
            String consoleMsg = "[BAN] " + player.getName() + " (" + uuid + ")"
                    + " from " + event.getAddress().getHostAddress()
                    + " - Reason: " + reason
                    + " - Duration: " + duration;
            plugin.getLogger().info(consoleMsg);

            // KICK_BANNED is not among the results the MONITOR handler rewrites, so this message
            // reaches the player as built.
            event.disallow(PlayerLoginEvent.Result.KICK_BANNED, kickMsg);
        }
    }

    // =========================================================================
    // Changelog / Freundliche Update-Nachricht für OPs nach Plugin-Update
    // =========================================================================
    private void showChangelogOnUpdate(Player player, FileConfiguration data) {
        // The running version is compared with the one saved in Plugin.LastVersion; any
        // difference, including nothing saved yet, counts as an update.
        String current = plugin.getDescription().getVersion();
        String known   = data.getString("Plugin.LastVersion");

        if (current.equals(known)) return;

        // Erster Lauf: noch keine Version gespeichert und der
        // Einrichtungs-Assistent wurde noch nicht gezeigt. Dann kein Changelog.
        boolean firstRun = known == null && !data.getBoolean("Plugin.SetupShown", false);
        // Defaults to true, so the notice shows unless the key is set to false.
        boolean enabled  = plugin.getConfig().getBoolean("Update.ShowChangelogOnJoin", true);

        if (firstRun || !enabled) {
            // Version trotzdem speichern, damit die nächste Messung Treffer hat.
            plugin.getLogger().info("Update notice skipped for " + player.getName()
                    + " (firstRun=" + firstRun + ", enabled=" + enabled + ", known=" + known + ")");
            storeVersion(current);
            return;
        }

        final String changelogUrl = "https://wiki.plugin-docs.example/docs/changelog";
        final String discordUrl   = "https://discord.gg/example";

        // Delayed 80 ticks, four seconds at 20 ticks per second, so it follows the 40-tick update
        // notice and the 60-tick setup banner; the version is only stored inside this task, so if
        // the player leaves first the notice is shown again on the next operator join.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (!player.isOnline()) return;

            // known is null here only if the setup banner was already shown but no version was
            // saved, which selects the banner variant without a previous version and "?" for
            // %PREVIOUS%.
            String bannerKey = (known == null) ? "UpdateSystem.InstalledBannerUnknown"
                    : "UpdateSystem.InstalledBanner";

            String banner = plugin.getMessages().get(bannerKey, player)
                    .replace("%VERSION%",  current)
                    .replace("%PREVIOUS%", (known == null) ? "?" : known);

            // Message texts may hold "\n"; each part is sent as its own chat line with colour
            // codes converted.
            for (String line : banner.split("\n")) {
                player.sendMessage(line.replace("&", "§"));
            }

            sendLink(player, "UpdateSystem.ChangelogLink",
                    "UpdateSystem.ChangelogHover", changelogUrl);
            sendLink(player, "UpdateSystem.SupportLink",
                    "UpdateSystem.SupportHover", discordUrl);

            plugin.getLogger().info("Update notice shown to " + player.getName()
                    + " (" + ((known == null) ? "?" : known) + " -> " + current + ")");

            String footer = plugin.getMessages().get("UpdateSystem.ChangelogFooter", player);
            for (String line : footer.split("\n")) {
                player.sendMessage(line.replace("&", "§"));
            }

            // Saved last, after the footer, so an interrupted notice is not marked as seen.
            storeVersion(current);
        }, 80L);
    }

    /**
     * Builds one chat component whose label opens the URL on click and shows the hover text, with
     * %URL% substituted into the hover before colour conversion; it goes through the Spigot API
     * because a plain string message cannot carry click or hover events.
     */
    private void sendLink(Player player, String textKey, String hoverKey, String url) {
        String label = plugin.getMessages().get(textKey, player).replace("&", "§");
        String hover = plugin.getMessages().get(hoverKey, player)
                .replace("%URL%", url).replace("&", "§");

        TextComponent component = new TextComponent(label);
        component.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, url));
        component.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                new Content[]{new Text(hover)}));
        player.spigot().sendMessage(component);
    }

    private void storeVersion(String version) {
        // Skip if the same version is already stored
        FileConfiguration data = plugin.getDataManager().getData();
        // Returning early avoids rewriting and saving the data file when the stored version
        // already matches.
        if (version.equals(data.getString("Plugin.LastVersion"))) return;
        // The write happens under the data manager's lock, while the save is called after the lock
        // is released.
        synchronized (plugin.getDataManager().lock()) {
            data.set("Plugin.LastVersion", version);
        }
        plugin.getDataManager().save();
    }

    // =========================================================================
    // Custom Kick Messages (Whitelist, Server full, Outdated Client)
    // =========================================================================
    @EventHandler(priority = EventPriority.MONITOR)
    public void onLoginKickMessage(PlayerLoginEvent event) {
        // Runs at MONITOR, after the default-priority login handler above, so it sees the final
        // result; the feature is on unless the key is false.
        FileConfiguration config = plugin.getConfig();
        if (!config.getBoolean("CustomKickMessages.Enabled", true)) return;

        Player player = event.getPlayer();
        String discord = config.getString("General.DiscordURL", "https://discord.gg/yourserver");

        if (event.getResult() == PlayerLoginEvent.Result.KICK_OTHER) {
            String msg = event.getKickMessage();
            // The outdated-client case is recognised only by the text of the existing kick
            // message, checking both capitalisations of its first letter.
            if (msg != null && (msg.contains("Outdated") || msg.contains("outdated"))) {
                // ProtocolVersions turns the client's protocol number into a version name for
                // %CLIENT_VERSION%.
                String clientVersion = ProtocolVersions.getVersion(player.getProtocolVersion());
                String serverVersion = Bukkit.getMinecraftVersion();
                String kickMsg = plugin.getMessages().get("KickMessages.OutdatedClient", player)
                        .replace("%CLIENT_VERSION%", clientVersion)
                        .replace("%SERVER_VERSION%", serverVersion)
                        .replace("%DISCORD%", discord);
                event.disallow(PlayerLoginEvent.Result.KICK_OTHER, kickMsg);
            }
        }

        // These are separate ifs, but each disallow keeps the result it matched, so at most one of
        // the three branches changes the message.
        if (event.getResult() == PlayerLoginEvent.Result.KICK_FULL) {
            String kickMsg = plugin.getMessages().get("KickMessages.ServerFull", player)
                    .replace("%DISCORD%", discord);
            event.disallow(PlayerLoginEvent.Result.KICK_FULL, kickMsg);
        }

        if (event.getResult() == PlayerLoginEvent.Result.KICK_WHITELIST) {
            String kickMsg = plugin.getMessages().get("KickMessages.Whitelist", player)
                    .replace("%DISCORD%", discord);
            event.disallow(PlayerLoginEvent.Result.KICK_WHITELIST, kickMsg);
        }
    }

    // =========================================================================
    // Join — mit Spawn-Teleport, Join-Nachricht und Starter-Kit
    // =========================================================================
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player  = event.getPlayer();
        FileConfiguration config = plugin.getConfig();
        FileConfiguration data   = plugin.getDataManager().getData();

        // ------------------------------------------------------------------
        // Join-Nachricht: standardmäßig unterdrücken, eigene ersetzen
        // ------------------------------------------------------------------
        event.setJoinMessage(null);
        // The vanilla join line is suppressed for everyone, while vanished players get no custom
        // broadcast at all.
        if (!plugin.isVanished(player.getUniqueId())) {
            // includeSelf is true, so the joining player also sees their own join line.
            broadcastJoinQuit("JoinLeave.Join", player, true);
        }

        // ------------------------------------------------------------------
        // Starter-Kit beim ersten Join
        // ------------------------------------------------------------------
        if (!player.hasPlayedBefore()
                && config.getBoolean("StarterKit.Enabled", true)) {
            // hasPlayedBefore is false only on the first join to this server, so the kit is given
            // once per player.
            giveStarterKit(player);
        }

        // Update-Benachrichtigung für Berechtigte
        String updatePermission = config.getString("Update.Permission", "muteessentials.update");
        if (player.hasPermission(updatePermission)) {
            // Sent after 40 ticks, and only if the player is still online and the plugin has an
            // auto-updater.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (player.isOnline() && plugin.getAutoUpdater() != null) {
                    plugin.getAutoUpdater().notifyPlayer(player);
                }
            }, 40L);
        }

        // Changelog bei Plugin-Update für OPs
        if (player.isOp()) {
            // Runs before the setup check below and reads the same data, so on the very first
            // operator join Plugin.SetupShown is still false, the changelog counts as a first run
            // and only the version is stored.
            showChangelogOnUpdate(player, data);
        }

        // ------------------------------------------------------------------
        // Einrichtungs-Assistent für OPs, wenn Plugin zum ersten Mal verwendet
        // wird (Version dynamisch)
        // ------------------------------------------------------------------
        if (player.isOp() && !data.getBoolean("Plugin.SetupShown", false)) {
            // The flag is set only after the banner is sent 60 ticks later; if the operator leaves
            // before that, the banner appears again on their next join.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (!player.isOnline()) return;

                String banner = plugin.getMessages().get("Setup.Banner", player)
                        .replace("%VERSION%", plugin.getDescription().getVersion());

                for (String line : banner.split("\n")) {
                    player.sendMessage(line.replace("&", "§"));
                }

                plugin.getDataManager().getData().set("Plugin.SetupShown", true);
                plugin.getDataManager().save();
            }, 60L);
        }

        // ------------------------------------------------------------------
        // JoinMessage (vormals MOTD): nur bei Erstanmeldung anzeigen.
        // ------------------------------------------------------------------
        boolean joinMsgEnabled = config.isSet("JoinMessage.Enabled")
                ? config.getBoolean("JoinMessage.Enabled")
                : config.isSet("MOTD.Enabled") && config.getBoolean("MOTD.Enabled");

        // Shown only on a player's first join, 20 ticks after joining.
        if (joinMsgEnabled && !player.hasPlayedBefore()) {
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (!player.isOnline()) return;
                // The lines key is chosen apart from the enable key, so JoinMessage.Lines is used
                // whenever it is set, even if enabling came from MOTD.Enabled.
                List<String> motdLines = config.isSet("JoinMessage.Lines")
                        ? config.getStringList("JoinMessage.Lines")
                        : config.getStringList("MOTD.Lines");
                // With no lines configured nothing is sent.
                if (motdLines == null || motdLines.isEmpty()) return;
                for (String line : motdLines) {
                    player.sendMessage(line
                            .replace("&", "§")
                            .replace("%PLAYER%", player.getName()));
                }
            }, 20L);
        }

        // ------------------------------------------------------------------
        // Spawn-Teleport für Erstbesucher (aktiviert durch /setspawn)
        // ------------------------------------------------------------------
        if (!player.hasPlayedBefore()
                && config.getBoolean("Spawn.TeleportOnFirstJoin", true)
                && data.isSet("Spawn.world")) {

            // Any exception while building the location skips the teleport without a message.
            try {
                Location spawnLoc = new Location(
                        Bukkit.getWorld(data.getString("Spawn.world")),
                        data.getDouble("Spawn.x"),
                        data.getDouble("Spawn.y"),
                        data.getDouble("Spawn.z"),
                        (float) data.getDouble("Spawn.yaw"),
                        (float) data.getDouble("Spawn.pitch"));

                // A saved world that is not loaded yields a null world, and no teleport is
                // scheduled.
                if (spawnLoc.getWorld() != null) {
                    // Deferred one tick so the teleport runs after the join has finished
                    // processing.
                    Bukkit.getScheduler().runTaskLater(plugin, () ->
                            player.teleport(spawnLoc), 1L);
                }
            } catch (Exception ignored) {}
        }

        // ------------------------------------------------------------------
        // Nickname als Anzeigenamen anwenden, falls gesetzt
        // ------------------------------------------------------------------
        String nick = plugin.getNickname(player);
        // A player without a nickname keeps the display name the server gave them.
        if (nick != null) {
            player.setDisplayName(nick);
        }

        // ------------------------------------------------------------------
        // Nick-Overhead: lokalen Cache aktualisieren, danach alle genickten
        // Spieler neu an diesen Spieler senden und den eigenen Nick auffrischen.
        // ------------------------------------------------------------------
        if (plugin.nickOverheadEnabled()) {
            // The cache is updated at once, and the resend waits 10 ticks so the viewer's client
            // has finished loading the other players.
            plugin.updateOverheadCache(player);
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                resendNicksTo(player);
                if (plugin.getNickname(player) != null) {
                    plugin.refreshOverhead(player);
                }
            }, 10L);
        }

        // Tab-Liste und Scoreboard mit einem leichten Delay aktualisieren
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // After five ticks the tab name is rebuilt when the prefix system is on (the default),
            // and the scoreboard is applied when a scoreboard manager exists.
            if (!player.isOnline()) return;
            if (config.getBoolean("PrefixSystem.Enabled", true))
                updatePlayerTabName(player);
            if (plugin.getScoreboardManager() != null)
                plugin.getScoreboardManager().applyScoreboard(player);
        }, 5L);
    }

    /**
     * Re-sends all already-nicked online players to the given viewer.
     */
    private void resendNicksTo(Player viewer) {
        // Only players with a cached overhead nick are touched; the viewer skips itself.
        if (!viewer.isOnline()) return;
        for (Player other : Bukkit.getOnlinePlayers()) {
            if (other.equals(viewer)) continue;
            if (plugin.getOverheadNickCached(other.getUniqueId()) == null) continue;
            // Hide now and show again two ticks later so the client respawns the entity.
            viewer.hidePlayer(plugin, other);
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (!viewer.isOnline() || !other.isOnline()) return;
                // When maySee returns false the other player simply stays hidden from this viewer.
                if (plugin.maySee(viewer, other)) {
                    viewer.showPlayer(plugin, other);
                }
            }, 2L);
        }
    }

    // =========================================================================
    // Quit — Leave-Nachricht und Aufräumen
    // =========================================================================
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // The scoreboard is removed before the leave line is sent.
        if (plugin.getScoreboardManager() != null)
            plugin.getScoreboardManager().removeScoreboard(event.getPlayer());
        event.setQuitMessage(null);
        if (!plugin.isVanished(event.getPlayer().getUniqueId())) {
            // includeSelf is false, so the leaving player is skipped as a recipient.
            broadcastJoinQuit("JoinLeave.Leave", event.getPlayer(), false);
        }
    }

    /**
     * Kapselt die realname-of-staff Join/Leave-Broadcast-Logik:
     *   - Wenn Spieler kein Nick hat → alle sehen denselben Namen.
     *   - Wenn Spieler einen Nick hat → Broadcast berechtigten Zuschauern den
     *     echten Namen; nicht berechtigte Zuschauer sehen nur den Nick-Namen.
     *     Konsole erhält immer die Zeile mit dem echten Namen.
     */
    private void broadcastJoinQuit(String key, Player subject, boolean includeSelf) {
        // The rank colour is put in front of the name and also fills %COLOR%.
        String rankColor   = extractRankColor(subject);
        String nick        = plugin.getNickname(subject);

        // Nachricht mit dem angezeigten Namen (für Zuschauer ohne Berechtigung).
        String msgDisplayName = plugin.getMessages().get(key)
                .replace("%PLAYER%", rankColor + plugin.displayNameOf(subject))
                .replace("%COLOR%", rankColor);

        // Nachricht mit echtem Namen + Nick-Suffix (für berechtigte Zuschauer).
        String msgRealName = nick == null ? msgDisplayName
                : plugin.getMessages().get(key)
                .replace("%PLAYER%", rankColor + subject.getName() + plugin.nickSuffixOf(subject))
                .replace("%COLOR%", rankColor);

        // Konsole erhält immer die Zeile mit dem echten Namen.
        Bukkit.getConsoleSender().sendMessage(msgRealName);

        for (Player viewer : Bukkit.getOnlinePlayers()) {
            if (!includeSelf && viewer.equals(subject)) continue;
            // Each viewer gets one of the two prepared lines depending on canSeeRealNames, so the
            // text is built once, not per viewer.
            viewer.sendMessage(plugin.canSeeRealNames(viewer) ? msgRealName : msgDisplayName);
        }
    }

    // =========================================================================
    // Präfix und Suffix aus dem PrefixManager mit PlaceholderAPI-Platzhaltern setzen
    // =========================================================================
    public void updatePlayerTabName(Player player) {
        // Public so the tab name can be rebuilt whenever prefix, nick or clan change, not only on
        // join.
        String rawPrefix = plugin.getPrefixManager().getTabPrefix(player);
        String rawSuffix = plugin.getPrefixManager().getSuffix(player);

        // Placeholders are expanded only while PlaceholderAPI is enabled; otherwise the raw prefix
        // and suffix are used.
        if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            rawPrefix = PlaceholderAPI.setPlaceholders(player, rawPrefix);
            rawSuffix = PlaceholderAPI.setPlaceholders(player, rawSuffix);
        }

        // The order is prefix, shown name, suffix and then the clan tag, e.g. "§c[Admin] " +
        // "Alex" + "" + " §8[§6Wolf§8]".
        String finalName = rawPrefix + plugin.displayNameOf(player) + rawSuffix + getClanSuffix(player);
        player.setPlayerListName(finalName);
    }

    // =========================================================================
    // Clan-Suffix für die Tab-Liste (%COLOR% wird durch die Clan-Farbe ersetzt)
    // =========================================================================
    private String getClanSuffix(Player player) {
        FileConfiguration config = plugin.getConfig();
        // The clan tag is on by default and is left out if the key is set to false.
        if (!config.getBoolean("ClanSystem.Enabled", true)) return "";
        FileConfiguration data = plugin.getDataManager().getData();
        if (data.getConfigurationSection("Clans") == null) return "";
        String uuid = player.getUniqueId().toString();
        // Clans are checked in key order and the first one that lists the UUID as member, officer
        // or leader wins.
        for (String clanName : data.getConfigurationSection("Clans").getKeys(false)) {
            if (data.getStringList("Clans." + clanName + ".members").contains(uuid)
                    || data.getStringList("Clans." + clanName + ".officers").contains(uuid)
                    || data.getString("Clans." + clanName + ".leader", "").equals(uuid)) {
                // A clan without a colour uses code "6".
                String color = data.getString("Clans." + clanName + ".color", "6");
                // The order of replacements matters: %COLOR% becomes "&6" before '&' turns into a
                // section sign, and the clan name goes in last so an '&' in it stays literal; "
                // &8[%COLOR%%CLAN%&8]" with clan "Wolf" gives " §8[§6Wolf§8]".
                return config.getString("ClanSystem.ClanSuffix", " &8[%COLOR%%CLAN%&8]")
                        .replace("%COLOR%", "&" + color)
                        .replace("&", "§")
                        .replace("%CLAN%", clanName);
            }
        }
        return "";
    }

    // =========================================================================
    // Starter-Kit nach der ersten Anmeldung verteilen
    // =========================================================================
    private void giveStarterKit(Player player) {
        // Each entry is a map with material, optional amount, nameKey and name; a missing list
        // gives no kit and no welcome.
        List<?> items = plugin.getConfig().getList("StarterKit.Items");
        if (items == null) return;

        for (Object obj : items) {
            // Entries that are not maps are skipped.
            if (!(obj instanceof Map<?, ?> map)) continue;
            try {
                // valueOf needs the exact enum constant name such as "STONE_SWORD"; an unknown
                // name throws and only that entry is dropped.
                Material mat = Material.valueOf(String.valueOf(map.get("material")));
                // Without an amount key one item is given; a non-numeric amount throws and skips
                // the entry.
                int amount = map.containsKey("amount")
                        ? Integer.parseInt(String.valueOf(map.get("amount")))
                        : 1;
                ItemStack item = new ItemStack(mat, amount);
                // Itemnamen-Übersetzung: wenn eine "nameKey" vorhanden ist und eine
                // passende Übersetzung existiert, wird der bearbeitete String verwendet;
                // andernfalls dient ein rohes "name"-Feld als Rückfall.
                String displayName = null;
                if (map.containsKey("nameKey")) {
                    String key = String.valueOf(map.get("nameKey"));
                    String translated = plugin.getMessages().get(key, player);
                    // A result equal to the key itself is treated as a missing translation, so the
                    // raw name field is used instead.
                    if (translated != null && !translated.equals(key)) {
                        displayName = translated;
                    }
                }
                if (displayName == null && map.containsKey("name")) {
                    displayName = String.valueOf(map.get("name"));
                }
                if (displayName != null) {
                    ItemMeta meta = item.getItemMeta();
                    if (meta != null) {
                        meta.setDisplayName(displayName.replace("&", "§"));
                        item.setItemMeta(meta);
                    }
                }
                player.getInventory().addItem(item);
            } catch (Exception ignored) {}
        }
        String welcome = plugin.getMessages().get("StarterKit.Welcome", player);
        // The welcome is sent only when the key resolves to real text, and then through the
        // prefixed getter with %PLAYER% filled in.
        if (welcome != null && !welcome.equals("StarterKit.Welcome")) {
            player.sendMessage(plugin.getMessages()
                    .getWithPrefix("StarterKit.Welcome", player)
                    .replace("%PLAYER%", player.getName()));
        }
    }

    /** Extrahiert die letzte Farbe aus dem Rang-Präfix (z. B. "&7" → "§7"). */
    private String extractRankColor(Player player) {
        // Scans the rank prefix and keeps the last '&' colour code from 0-9 or a-f; format codes
        // and upper-case letters are ignored, and without any match grey "§7" is returned.
        PrefixManager.RankData rank = plugin.getPrefixManager().getPlayerRank(player);
        String prefix = rank.prefix;
        String color = "§7"; // Standard: grau
        // Stopping one short of the end keeps charAt(i + 1) in range; for "&4&lOwner &c" the
        // result is "§c".
        for (int i = 0; i < prefix.length() - 1; i++) {
            if (prefix.charAt(i) == '&') {
                char next = prefix.charAt(i + 1);
                if ("0123456789abcdef".indexOf(next) >= 0) {
                    color = "§" + next;
                }
            }
        }
        return color;
    }
}
