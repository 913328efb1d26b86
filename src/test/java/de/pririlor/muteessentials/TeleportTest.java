/*
 * Runs the teleport commands against the scripted test server. Each test builds its server through
 * start, which joins Alice and Bob and runs their join ticks, and stop closes it after each test.
 * Tests advance time with @tick: 61 ticks complete the 3-second warmup. Results are checked
 * through chat lines, player locations and a fresh load of data.yml. The helpers at, data and uuid
 * read state directly rather than through the plugin's own accessors.
 */
package de.pririlor.muteessentials;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Location;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The teleport jobs (24-29): homes, requests, warps, spawn, random teleport and /back, run by joined players. */
class TeleportTest {
    @TempDir
    Path dir;
    /**
     * Kept in a field so that stop can close the server even when a test fails partway.
     */
    TestServer t;

    @AfterEach
    void stop() {
        // The null check covers a test that fails before start has created the server.
        if (t != null) t.close();
    }

    /** Starts, joins Alice and Bob and lets their join tasks run out, so later runs settle only on what they start. */
    private void start(String... config) throws Exception {
        t = new TestServer(dir, config);
        t.run("@join Alice");
        t.run("@join Bob");
        // The 100 ticks are spent up front, so a later @tick only moves forward the tasks that the
        // test itself started.
        t.run("@tick 100");
    }

    private Location at(String name) {
        return t.server.getPlayerExact(name).getLocation();
    }

    private YamlConfiguration data() {
        // The file is reloaded on every call, so each check sees what the plugin last wrote to
        // disk.
        return YamlConfiguration.loadConfiguration(new File(t.dataFolder, "data.yml"));
    }

    private String uuid(String name) {
        return t.server.getPlayerExact(name).getUniqueId().toString();
    }

    @Test
    void homeCreateListTeleportWithWarmupAndCooldownThenDelete() throws Exception {
        start("Home:", "  TeleportCooldown: 60");
        // Homes are stored under the player's UUID, and then the home name.
        String home = "Homes." + uuid("Alice") + ".base";
        t.run("@as Alice home create base");
        t.saw("Home created.");
        assertEquals("world", data().getString(home + ".world"));
        // The home is recorded at the join position, whose x is the block centre 0.5.
        assertEquals(0.5, data().getDouble(home + ".x"));
        t.run("@as Alice home list");
        t.saw("Homes (1/1): base");

        t.run("@move Alice 100 65 100");
        t.run("@as Alice home tp base");
        t.saw("Teleport in 3s");
        // Moving during the warmup cancels the teleport.
        t.run("@move Alice 101 65 100");
        t.saw("Teleport cancelled.");
        t.run("@as Alice home tp base");
        t.run("@damage Alice Bob 1");
        t.saw("Teleport cancelled because you took damage.");
        // 80 ticks is well past the 3-second warmup, and Alice is still at 101, which proves both
        // cancels held.
        t.run("@tick 80");
        assertEquals(101, at("Alice").getX());

        t.run("@as Alice home tp base");
        // 61 ticks is just over 60, that is 3 s at 20 ticks a second, so the warmup completes.
        t.run("@tick 61");
        t.saw("[teleport] Alice to world 0.5 65.0 0.5");
        t.saw("Teleported to your home.");
        // The 60-second TeleportCooldown from the config begins with this successful teleport, so
        // an immediate repeat is refused.
        t.run("@as Alice home tp base");
        t.saw("Please wait");

        // Alice is not an op here, and reload needs a permission she lacks.
        t.run("@as Alice home reload");
        t.saw("You do not have permission");
        t.run("@as Alice home delete base");
        t.saw("Home deleted.");
        assertFalse(data().isSet(home));
        t.run("@as Alice home tp base");
        t.saw("Home not found.");
    }

    @Test
    void tpaTpahereAcceptDenyToggleAndExpiry() throws Exception {
        start();
        t.run("@move Bob 200 65 200");
        t.run("@as Alice tpa Bob");
        t.saw("[-> Bob] [MuteEssentials] Alice wants to teleport to you.");
        t.saw("[-> Alice] [MuteEssentials] Request sent to Bob.");
        // The accepted tpa teleports Alice to Bob's x of 200 after the warmup.
        t.run("@as Bob tpaccept");
        t.run("@tick 61");
        assertEquals(200, at("Alice").getX());

        t.run("@move Alice 0 65 0");
        t.run("@as Bob tpahere Alice");
        t.saw("[-> Alice] [MuteEssentials] Bob wants you to teleport to them.");
        t.run("@as Alice tpadeny");
        t.saw("[-> Alice] [MuteEssentials] You denied the request.");
        t.saw("[-> Bob] [MuteEssentials] Alice denied your request.");
        t.run("@as Bob tpahere Alice");
        // "tpa accept" is an alternative spelling of tpaccept. For a tpahere request it moves
        // Alice to Bob.
        t.run("@as Alice tpa accept");
        t.run("@tick 61");
        assertEquals(200, at("Alice").getX());
        assertEquals(200, at("Bob").getX());

        t.run("@as Bob tptoggle");
        t.saw("Teleport requests: off");
        // The default of true makes the assertion fail when the key is missing, so it proves that
        // false was written.
        assertFalse(data().getBoolean("Toggles." + uuid("Bob") + ".tpa", true));
        t.run("@as Alice tpa Bob");
        t.saw("Bob does not accept teleport requests.");
        t.run("@as Bob tptoggle on");
        t.run("@as Alice tpa Bob");
        t.saw("Request sent to Bob.");
        // By 1200 ticks the open request has expired, and an accept afterwards finds nothing.
        t.run("@tick 1200");
        t.saw("[-> Alice] [MuteEssentials] Your request to Bob has expired.");
        t.run("@as Bob tpaccept");
        t.saw("You have no open requests.");
    }

    @Test
    void warpSetListTeleportAndDelete() throws Exception {
        start();
        t.run("@op Alice");
        t.run("@move Alice 30 65 40");
        // The warp is stored under a lower-case key: "Shop" becomes shop.
        t.run("@as Alice setwarp Shop");
        t.saw("Warp shop created.");
        assertEquals(40, data().getDouble("Warps.shop.z"));
        t.run("@as Bob warp list");
        t.saw("[-> Bob] shop");
        t.run("@as Bob warp shop");
        t.run("@tick 61");
        // Warps keep exact coordinates: 30.0 here, with no shift to the block centre.
        t.saw("[teleport] Bob to world 30.0 65.0 40.0");
        t.saw("Teleported to shop.");
        t.run("@as Bob delwarp shop");
        t.saw("You do not have permission");
        t.run("@as Alice delwarp shop");
        t.saw("Warp shop deleted.");
        assertFalse(data().isSet("Warps.shop"));
        t.run("@as Bob warp list");
        t.saw("There are no warps yet.");
    }

    @Test
    void spawnNeedsSetspawnThenTeleportsThere() throws Exception {
        start();
        t.run("@as Bob spawn");
        t.saw("No spawn has been set.");
        t.run("@op Alice");
        t.run("@move Alice 10 70 10");
        t.run("@as Alice setspawn");
        t.saw("Spawn set.");
        assertEquals(70, data().getDouble("Spawn.y"));
        t.run("@as Bob setspawn");
        t.saw("You do not have permission");
        t.run("@as Bob spawn");
        t.run("@tick 61");
        t.saw("[teleport] Bob to world 10.0 70.0 10.0");
        t.saw("Teleported to spawn.");
    }

    @Test
    void rtpLandsOnTheGroundInRangeThenCoolsDown() throws Exception {
        // CenterX 1000 with radius 0..5 keeps the target within 5 blocks of x 1000, z 0.
        start("RTP:", "  CenterX: 1000", "  MinRadius: 0", "  MaxRadius: 5");
        t.run("@as Alice rtp");
        t.saw("Searching for a safe place...");
        t.run("@tick 61");
        t.saw("Teleported to ");
        Location l = at("Alice");
        // The bound of 6 leaves room for the 0.5 block-centre offset on top of the radius of 5.
        assertTrue(Math.abs(l.getX() - 1000) <= 6 && Math.abs(l.getZ()) <= 6, l.toString());
        assertEquals(65, l.getY());
        t.run("@as Alice rtp");
        t.saw("before using RTP again");
    }

    @Test
    void rtpAvoidsClaimedLand() throws Exception {
        Path data = dir.resolve("plugins/MuteEssentials/data.yml");
        Files.createDirectories(data.getParent());
        // The claim covers x 980..1020 and z -20..20, which includes every point within 5 blocks
        // of 1000, 0. Every try therefore lands in claimed land.
        Files.writeString(data, "Clans:\n  red:\n    claims:\n      '1': {world: world, x1: 980, z1: -20, x2: 1020, z2: 20}\n");
        // MaxTries 3 caps the search, so the failure comes within the test's run.
        start("RTP:", "  CenterX: 1000", "  MinRadius: 0", "  MaxRadius: 5", "  MaxTries: 3");
        t.run("@as Alice rtp");
        t.saw("No safe place found.");
        // After the failed search Alice has not moved from her join x of 0.5.
        assertEquals(0.5, at("Alice").getX());
    }

    @Test
    void backAfterTeleportAndAfterDeath() throws Exception {
        start();
        t.run("@op Alice");
        // /back needs a recorded location, and at this point none exists.
        t.run("@as Alice back");
        t.saw("There is no location to go back to.");
        t.run("@as Alice home create base");
        t.run("@move Alice 7 65 7");
        t.run("@as Alice home tp base");
        // The home teleport recorded 7, 65, 7 as the place to go back to.
        t.run("@as Alice back");
        t.saw("[teleport] Alice to world 7.0 65.0 7.0");
        t.saw("Teleported to your last location.");
        t.run("@move Alice 20 65 20");
        t.run("@die Alice");
        // Dying puts Alice back at the join x of 0.5. Her death place, 20, 65, 20, is what /back
        // returns to.
        assertEquals(0.5, at("Alice").getX());
        t.run("@as Alice back");
        t.saw("[teleport] Alice to world 20.0 65.0 20.0");
        t.run("@as Bob back");
        t.saw("You do not have permission");
    }

    @Test
    void configAliasOfTpahereTakesTheHereBranch() throws Exception {
        // The alias tph is attached to tpahere through the Commands config.
        start("Commands:", "  tpahere: {enabled: true, aliases: [tph]}");
        t.run("@as Alice tph");
        t.saw("Usage: /tpahere <player>");
        t.run("@move Bob 20 65 20");
        t.run("@as Alice tph Bob");
        t.saw("[-> Bob] [MuteEssentials] Alice wants you to teleport to them.");
        t.run("@as Bob tpaccept");
        t.run("@tick 61");
        // Accepting a here request moves Bob to Alice, who stays at the join x of 0.5.
        assertEquals(0.5, at("Bob").getX());
    }
}
