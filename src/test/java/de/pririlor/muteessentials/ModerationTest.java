/*
 * Drives the plugin's moderation commands through TestServer, which runs plain lines as the
 * console and @-prefixed lines as player events such as @join, @chat, @perm and @as, and records
 * every output line. Each test starts a fresh server in the JUnit temp directory, optionally with
 * extra config lines. It then alternates run() with saw() or noLine() checks on the new output and
 * reads the plugin's stored data through DataManager. The server is kept in the ts field so the
 * @AfterEach hook can close it even when an assertion fails partway through a test.
 */
package de.pririlor.muteessentials;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 16-23: ban, kick, mute, warn, reports, /check, maintenance, client detection and login refusals. */
class ModerationTest {
    /**
     * JUnit gives each test its own empty directory, so config.yml and data.yml never carry over
     * from one test to the next.
     */
    @TempDir
    Path dir;
    /**
     * Set only by start(); it stays null if a test fails before starting, which is why stop()
     * checks it.
     */
    private TestServer ts;

    @AfterEach
    void stop() {
        if (ts != null) ts.close();
    }

    /**
     * Each argument becomes one line of config, e.g. "WarnSystem:" then "  AutoBanThreshold: 2".
     * The server is stored in ts before returning so cleanup always reaches it.
     */
    private TestServer start(String... config) throws Exception {
        ts = new TestServer(dir, config);
        return ts;
    }

    /**
     * The plugin's own FileConfiguration of stored data, keyed by UUID strings as built by uuid(),
     * so assertions see what commands stored without reloading the file.
     */
    private FileConfiguration data() {
        return ts.plugin.getDataManager().getData();
    }

    /**
     * getOfflinePlayer(String) returns a player object even for someone offline or never seen, so
     * keys can be built for players who are already kicked or banned.
     */
    private String uuid(String name) {
        return ts.server.getOfflinePlayer(name).getUniqueId().toString();
    }

    /**
     * getPlayerExact matches the full name and returns null for anyone not connected, which is how
     * kicks and refused logins are detected.
     */
    private boolean online(String name) {
        return ts.server.getPlayerExact(name) != null;
    }

    /** A join whose client sends its brand at once, as real clients do, before the join's tasks run. */
    private void joinWithBrand(String name, String brand) {
        // The join goes through server.line rather than run, and the brand line is then run. Per
        // the doc comment, this puts the brand in place before the join's tasks run, so detection
        // sees it on its first check.
        ts.server.line("@join " + name);
        ts.run("@brand " + name + " " + brand);
    }

    /**
     * Only lines since the last run are searched, so an identical line from an earlier step cannot
     * fail the check.
     */
    private void noLine(String text) {
        List<String> lines = ts.since();
        assertTrue(lines.stream().noneMatch(l -> l.contains(text)), "unexpected '" + text + "' in " + lines);
    }

    @Test
    void banBlocksLoginUntilUnbanAndTimedBansLapse() throws Exception {
        start();
        ts.run("@join Alice");
        ts.run("ban Alice hacking");
        ts.saw("Alice was banned. Reason: Hacking | Duration: permanent");
        ts.saw("[-> Alice] [kick] You are banned");
        assertFalse(online("Alice"));
        // A permanent ban stores unbanTime -1 instead of an end time.
        assertEquals(-1L, data().getLong("BannedPlayers." + uuid("Alice") + ".unbanTime"));

        // A login while banned is refused with the stored reason, and the console logs it with a
        // [BAN] tag.
        ts.run("@join Alice");
        ts.saw("[-> Alice] [kick] Reason: Hacking");
        ts.saw("[BAN] Alice");
        assertFalse(online("Alice"));

        ts.run("unban Alice");
        ts.saw("Alice has been unbanned.");
        ts.run("@join Alice");
        assertTrue(online("Alice"));

        // The trailing number is the duration in seconds and the words before it are the reason.
        // 3600 is shown as "1 hour", and unbanTime minus banTime is 3600, so ban times are stored
        // in seconds.
        ts.run("customban Alice griefing a lot 3600");
        ts.saw("Reason: griefing a lot | Duration: 1 hour");
        String ban = "BannedPlayers." + uuid("Alice");
        assertEquals(3600L, data().getLong(ban + ".unbanTime") - data().getLong(ban + ".banTime"));
        // "ban unban" is a second way to lift a ban; it removes the whole BannedPlayers entry
        // rather than flagging it.
        ts.run("ban unban Alice");
        assertFalse(data().isSet(ban));

        ts.run("customban Alice short 1");
        // Sleeping 1.1 s lets the 1-second ban lapse. The next join then admits the player and
        // deletes the lapsed entry, so expiry is checked at login.
        Thread.sleep(1100);
        ts.run("@join Alice");
        assertTrue(online("Alice"));
        assertFalse(data().isSet(ban));

        // Error paths: an unknown template name, a zero duration and unbanning someone who is not
        // banned each answer with their own message.
        ts.run("ban Alice nosuch");
        ts.saw("There is no ban template nosuch.");
        ts.run("customban Alice reason 0");
        ts.saw("Usage: /customban");
        ts.run("unban Nobody");
        ts.saw("Nobody is not banned.");
    }

    @Test
    void kickUsesTemplateOrFreeReason() throws Exception {
        start();
        ts.run("@join Alice");
        // A reason matching a template ("spam") is replaced by the template's text "Spam", while
        // other words ("being rude") are used as typed.
        ts.run("kick Alice spam");
        ts.saw("[-> Alice] [kick] Reason: Spam");
        ts.saw("Alice was kicked. Reason: Spam");
        assertFalse(online("Alice"));

        ts.run("@join Alice");
        ts.run("kick Alice being rude");
        ts.saw("[-> Alice] [kick] Reason: being rude");
        // Kicking needs the target online; an unknown name gets "Player not found."
        ts.run("kick Nobody spam");
        ts.saw("Player not found.");
    }

    @Test
    void muteBlocksChatListsAndUnmutes() throws Exception {
        start();
        ts.run("@join Alice");
        ts.run("mute Alice spam");
        ts.saw("Alice was muted. Reason: Spam | Duration: 1 hour");
        // Unlike a ban, a mute leaves the player online and only tells them, naming CONSOLE as the
        // issuer.
        ts.saw("[-> Alice] You were muted by CONSOLE");
        // The muted player's chat is answered with the mute reason, and no [chat] broadcast line
        // appears.
        ts.run("@chat Alice hello");
        ts.saw("[-> Alice] [MuteEssentials] You are muted. Reason: Spam");
        noLine("[chat]");

        ts.run("mute list");
        // The remaining time counts down from the spam template's hour, so it already reads 59
        // minutes right after muting.
        ts.saw("- Alice (Spam) | Remaining: 59 minutes");
        ts.run("mute unmute Alice");
        ts.saw("Alice was unmuted.");
        ts.run("@chat Alice hello");
        ts.saw("[chat] PLAYER » Alice: hello");

        // As with customban, the trailing number is seconds and the rest is the reason: 120 is
        // shown as "2 minutes".
        ts.run("mute Alice swearing in chat 120");
        ts.saw("Reason: swearing in chat | Duration: 2 minutes");
        String mute = "MutedPlayers." + uuid("Alice");
        // Mute times are stored in milliseconds, unlike ban times: 120 s gives unmuteTime minus
        // timestamp of 120,000.
        assertEquals(120_000L, data().getLong(mute + ".unmuteTime") - data().getLong(mute + ".timestamp"));
        ts.run("mute unmute Bob");
        ts.saw("Bob is not muted.");

        ts.run("mute unmute Alice");
        // After a 1-second mute lapses, the next chat goes through and the expired entry is
        // removed, so expiry is checked when the player chats.
        ts.run("mute Alice short 1");
        Thread.sleep(1100);
        ts.run("@chat Alice free again");
        ts.saw("[chat] PLAYER » Alice: free again");
        assertFalse(data().isSet(mute));
    }

    @Test
    void moderatorsCannotTargetTheSameOrAHigherRank() throws Exception {
        start();
        // Four players join first, so every target below is online.
        for (String name : List.of("Mod", "Peer", "Boss", "Pleb")) ts.run("@join " + name);
        // Mod gets each command's node plus the moderator rank; Peer shares that rank, Boss holds
        // the admin rank and Pleb has none.
        for (String node : List.of("ban", "mute", "kick", "warn", "rank.moderator")) ts.run("@perm Mod muteessentials." + node);
        ts.run("@perm Peer muteessentials.rank.moderator");
        ts.run("@perm Boss muteessentials.rank.admin");
        for (String target : List.of("Peer", "Boss")) {
            // Every command against Peer (same rank) and Boss (higher rank) must be refused; mute
            // answers with its own wording.
            for (String command : List.of("ban %s hacking", "kick %s spam", "warn %s rude", "mute %s spam")) {
                ts.run("@as Mod " + command.formatted(target));
                ts.saw(command.startsWith("mute") ? "You cannot mute a player with the same or a higher rank."
                        : "You cannot do this to a player with the same or a higher rank.");
            }
            assertTrue(online(target));
        }
        // Refusals store nothing: there is no mute entry for Boss and no warning for Peer.
        assertFalse(data().isSet("MutedPlayers." + uuid("Boss")) || data().isSet("Warnings." + uuid("Peer")));
        // Against a player without a rank, the same moderator's mute and kick work.
        ts.run("@as Mod mute Pleb spam");
        ts.saw("Pleb was muted.");
        ts.run("@as Mod kick Pleb spam");
        assertFalse(online("Pleb"));
        // The console is not limited by rank, so it can kick Boss.
        ts.run("kick Boss spam");
        assertFalse(online("Boss"));
    }

    @Test
    void warnListsClearsAndBansAtTheConfiguredLimit() throws Exception {
        // AutoBanThreshold 2 means the second warning a player holds turns into a ban.
        start("WarnSystem:", "  AutoBanThreshold: 2");
        ts.run("@join Alice");
        ts.run("warn Alice spam in chat");
        ts.saw("Alice was warned: spam in chat (1 warnings)");
        ts.saw("[-> Alice] [MuteEssentials] You were warned by Server: spam in chat");
        // The list numbers warnings from 1 and names the issuer; console warnings are issued as
        // "Server".
        ts.run("warn list Alice");
        ts.saw("Warnings of Alice (1):");
        ts.saw("1. spam in chat | Server |");
        // Clearing deletes every warning, so the count below starts again at 1.
        ts.run("warn clear Alice");
        ts.run("warn list Alice");
        ts.saw("Alice has no warnings.");

        // One warning is below the threshold, so no ban is stored yet.
        ts.run("warn Alice one");
        assertNull(data().get("BannedPlayers." + uuid("Alice")));
        // The count reaches 2, so the player is banned and kicked with an automatic reason, and
        // the Warnings entry is deleted.
        ts.run("warn Alice two");
        ts.saw("Alice was banned automatically after 2 warnings.");
        ts.saw("[-> Alice] [kick] Reason: Reached 2 warnings");
        assertTrue(data().isSet("BannedPlayers." + uuid("Alice")));
        assertFalse(data().isSet("Warnings." + uuid("Alice")));

        // WarnSystem.Enabled: false records and tells, but the limit bans nobody until it is on again.
        ts.run("unban Alice");
        // The config is changed in memory without a reload, so the Enabled flag must be read each
        // time a warning is issued.
        ts.plugin.getConfig().set("WarnSystem.Enabled", false);
        ts.run("warn Alice one");
        ts.run("warn Alice two");
        ts.saw("Alice was warned: two (2 warnings)");
        assertFalse(data().isSet("BannedPlayers." + uuid("Alice")));
        ts.plugin.getConfig().set("WarnSystem.Enabled", true);
        // Once re-enabled, the third warning (count 3, threshold 2) bans at once, so warnings
        // gathered while the system was off still count.
        ts.run("warn Alice three");
        assertTrue(data().isSet("BannedPlayers." + uuid("Alice")));

        ts.run("warn Nobody x");
        ts.saw("Player not found.");
    }

    @Test
    void reportsReachStaffAndCanBeClosed() throws Exception {
        start();
        ts.run("@join Alice");
        ts.run("@join Bob");
        ts.run("@join Staff");
        ts.run("@perm Staff muteessentials.reports.see");
        // Report numbers start at 1, and the broadcast goes only to holders of
        // muteessentials.reports.see such as Staff.
        ts.run("@as Alice report Bob hacking with fly");
        ts.saw("[-> Alice] [MuteEssentials] Your report #1 against Bob was sent.");
        ts.saw("[-> Staff] [MuteEssentials] [Report #1] Alice reported Bob: hacking with fly");
        // A second report within the cooldown is refused with the wait time, here 60 s.
        ts.run("@as Alice report Bob again");
        ts.saw("Please wait 60s");

        ts.run("@as Staff reports");
        ts.saw("Open reports: 1");
        ts.saw("#1 Bob by Alice");
        // Closing sets Reports.1.closed instead of deleting the report, so the open list becomes
        // empty while the record stays in data.
        ts.run("reports close 1");
        ts.saw("Report #1 closed.");
        ts.run("reports");
        ts.saw("There are no open reports.");
        assertTrue(data().getBoolean("Reports.1.closed"));

        // Bob has no reports permission, so listing reports is refused.
        ts.run("@as Bob reports");
        ts.saw("[-> Bob] [MuteEssentials] You do not have permission");
    }

    @Test
    void reportCompletesNamesUnderAConfiguredAlias() throws Exception {
        // The rep alias exists only in config. Completing "B" after it still suggests Bob, so
        // configured aliases share the command's tab completer.
        start("Commands:", "  report:", "    aliases: [rep]");
        ts.run("@join Alice");
        ts.run("@join Bob");
        ts.run("@tab Alice rep B");
        ts.saw("[-> Alice] [tab] Bob");
    }

    @Test
    void checkShowsClientBrandAndChannels() throws Exception {
        start();
        joinWithBrand("Alice", "fabric");
        // fabric:registry/sync is counted as a known channel, while mymod:secret is also listed
        // under unknown channels; the display name Fabric comes from the brand "fabric".
        ts.run("@channel Alice fabric:registry/sync");
        ts.run("@channel Alice mymod:secret");
        ts.run("check Alice");
        ts.saw("Client check of Alice:");
        ts.saw("Client: Fabric");
        ts.saw("Brand: fabric");
        ts.saw("Channels (2): fabric:registry/sync, mymod:secret");
        ts.saw("Unknown channels (1): mymod:secret");
        ts.run("check Nobody");
        ts.saw("Player not found.");
    }

    @Test
    void maintenanceKicksAndBlocksLoginsWithoutBypass() throws Exception {
        start();
        ts.run("@join Alice");
        ts.run("@join Mod");
        ts.run("@perm Mod muteessentials.maintenance.bypass");
        // Turning maintenance on at once kicks everyone without muteessentials.maintenance.bypass,
        // and it writes Maintenance.Enabled into config.yml on disk.
        ts.run("maintenance on");
        ts.saw("Maintenance mode is now on.");
        ts.saw("[-> Alice] [kick] The server is under maintenance.");
        assertFalse(online("Alice"));
        assertTrue(online("Mod"));
        assertTrue(YamlConfiguration.loadConfiguration(dir.resolve("plugins/MuteEssentials/config.yml").toFile())
                .getBoolean("Maintenance.Enabled"));

        // New logins are refused too while maintenance stays on.
        ts.run("@join Bob");
        ts.saw("[-> Bob] [kick] The server is under maintenance.");
        assertFalse(online("Bob"));
        // The bypass keeps Mod online but does not grant the right to switch maintenance.
        ts.run("@as Mod maintenance off");
        ts.saw("[-> Mod] [MuteEssentials] You do not have permission");
        ts.run("maintenance off");
        ts.run("@join Bob");
        assertTrue(online("Bob"));
    }

    @Test
    void clientDetectionNotifiesStaffKicksHackClientsAndLoginRefusalsAreRewritten() throws Exception {
        start();
        ts.run("@join Staff");
        ts.run("@perm Staff muteessentials.clientdetection");
        ts.run("@perm Staff muteessentials.clientdetection.hack");
        // Staff holds both detection nodes, so they receive both the plain client notice and the
        // hack alert.
        joinWithBrand("Alice", "lunarclient:1.2");
        ts.saw("[-> Staff] [MuteEssentials] » Alice is using Lunar Client");

        // The brand "Wurst" is reported as brand=wurst, so it is lowercased before matching. The
        // match alerts staff and kicks the player.
        joinWithBrand("Mallory", "Wurst");
        ts.saw("[-> Staff] [Alert] Mallory uses a suspicious client: brand=wurst match=wurst");
        ts.saw("[-> Mallory] [kick] A forbidden client modification was detected.");
        assertFalse(online("Mallory"));

        // A login with protocol=700 is refused with the plugin's own two-line outdated message,
        // and the text "Outdated client!" never appears.
        ts.run("@join Old protocol=700");
        ts.saw("[-> Old] [kick] Your client is outdated.");
        ts.saw("[-> Old] [kick] Server version: 1.21.4");
        noLine("Outdated client!");
        // A newer client's refusal names only the server's version, not the client's.
        ts.run("@join New protocol=800");
        ts.saw("[-> New] [kick] Your version: ?");

        // With the limit at 2, only Staff and Alice are online (the other joins were kicked). A
        // further login is refused with the rewritten full-server text, while Alice keeps her
        // place.
        ts.server.setMaxPlayers(2);
        ts.run("@join Late");
        ts.saw("[-> Late] [kick] The server is full.");
        assertNotNull(ts.server.getPlayerExact("Alice"));
        assertFalse(online("Late"));
    }
}
