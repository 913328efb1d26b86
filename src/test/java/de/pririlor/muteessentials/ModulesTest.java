/*
 * Runs the optional modules BlockLog, Auction and AntiVPN end to end on a TestServer, each
 * switched on through config text. Their work crosses an async writer thread, a database and
 * timers. Results are therefore awaited with runLogged, which pauses before a command, and
 * waitFor, which ticks and polls the output until the expected line appears. Block-log tests read
 * and write the module's SQLite file directly. Auction tests drive GUI slots by number and chat
 * prompts. The AntiVPN test points the module at a local VpnApiServer and checks the addresses it
 * was asked about.
 */
package de.pririlor.muteessentials;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.VpnApiServer;

class ModulesTest {
    @TempDir
    Path dir;

    /**
     * A flush interval of 50 ms lets logged changes reach the database well within runLogged's 200
     * ms pause.
     */
    private static final String BLOCKLOG = "Modules:\n  BlockLog:\n    Enabled: true\nBlockLog:\n  FlushIntervalMs: 50";
    private static final String AUCTION = "Modules:\n  Auction:\n    Enabled: true";

    /** Ticks until a line since the last run contains the text (work that crosses the async writer and timers). */
    private static void waitFor(TestServer t, String text) throws InterruptedException {
        // Polls at most 200 times, each settling 5 ticks and sleeping 10 ms, so it waits about 2 s
        // plus tick time. saw() then fails with the collected output if the text never came.
        for (int i = 0; i < 200 && t.since().stream().noneMatch(l -> l.contains(text)); i++) {
            t.server.settle(5);
            Thread.sleep(10);
        }
        t.saw(text);
    }

    /** Runs a lookup-style line once the writer thread had time to store what was logged. */
    private static void runLogged(TestServer t, String line, String expect) throws InterruptedException {
        // The pause comes before the command because a lookup reads only what the writer has
        // stored by then; waitFor then covers the async reply.
        Thread.sleep(200);
        t.run(line);
        waitFor(t, expect);
    }

    @Test
    void blockLogLogsChangesAndLooksThemUp() throws Exception {
        try (TestServer t = new TestServer(dir, BLOCKLOG)) {
            t.saw("Module 'BlockLog' enabled.");
            t.run("@join Alice");
            // Alice is op so she may use bl; Bob makes the changes: a break, two placements, and a
            // chest opened, clicked with diamonds in hand and closed.
            t.run("@op Alice");
            t.run("@join Bob");
            t.run("@break Bob 10 64 10");
            t.run("@place Bob 12 65 10 OAK_PLANKS");
            t.run("@place Bob 5 65 5 CHEST");
            t.run("@hold Bob DIAMOND 5");
            t.run("@use Bob 5 65 5");
            t.run("@click Bob 54 shift");
            t.run("@close Bob");

            // Without filters all five of Bob's entries are found; "+a:container" narrows them to
            // the one container action.
            runLogged(t, "@as Alice bl lookup Bob", "Lookup: Bob (5 entries)");
            t.saw("Top blocks: ");
            runLogged(t, "@as Alice bl lookup +u:Bob +a:container", "Lookup: Bob (1 entries)");
            t.saw("Filters: Action: container");
            // near counts changes within the given radius of the caller, and 20 blocks takes in
            // all five.
            runLogged(t, "@as Alice bl near 20", "Nearby changes: 5 within 20 blocks");

            // In inspector mode a click on a block is cancelled and the block's history is sent
            // instead.
            t.run("@as Alice bl i");
            t.saw("Inspector enabled.");
            t.run("@use Alice 12 65 10");
            t.saw("Alice's click on world 12 65 10 was cancelled");
            // the history lines start with the clickable coordinates (the rest is garbled by the blanked literals)
            waitFor(t, "[-> Alice] 12 65 10");
            // bl tp centres on the block and stands one above it: 100 70 100 becomes 100.5 71.0
            // 100.5.
            t.run("@as Alice bl tp world 100 70 100");
            t.saw("[teleport] Alice to world 100.5 71.0 100.5");
            // The module keeps its log in an SQLite file under the plugin's data folder.
            assertTrue(new File(t.dataFolder, "modules/BlockLog/blocklog.db").isFile());

            // A sideways piston head rests on its piston, so breaking the block below logs only that block.
            t.run("@place Bob 20 65 20 PISTON_HEAD");
            t.run("@break Bob 20 64 20");
            runLogged(t, "@as Alice bl lookup +u:Bob +b:piston_head", "Lookup: Bob (1 entries)");
        }
    }

    @Test
    void blockLogRollsBackRestoresPurgesAndGivesBackDeathItems() throws Exception {
        try (TestServer t = new TestServer(dir, BLOCKLOG)) {
            t.run("@join Alice");
            t.run("@op Alice");
            t.run("@join Bob");
            t.run("@break Bob 10 64 10");
            t.run("@place Bob 12 65 10 OAK_PLANKS");
            World w = t.server.getWorld("world");

            // Rolling back 1h undoes both changes: the broken block comes back as grass and the
            // placed planks turn to air.
            runLogged(t, "@as Alice bl rollback Bob 1h", "Rolled back 2 changes.");
            assertEquals(Material.GRASS_BLOCK, w.getBlockAt(10, 64, 10).getType());
            assertEquals(Material.AIR, w.getBlockAt(12, 65, 10).getType());
            // Restore redoes the same two changes, giving air and planks again.
            runLogged(t, "@as Alice bl restore Bob 1h", "Restored 2 changes.");
            assertEquals(Material.AIR, w.getBlockAt(10, 64, 10).getType());
            assertEquals(Material.OAK_PLANKS, w.getBlockAt(12, 65, 10).getType());

            t.run("@hold Bob DIAMOND 3");
            // Dying while holding 3 diamonds records a death together with its items.
            t.run("@die Bob");
            runLogged(t, "@as Alice bl death Bob", "Last 1 deaths of Bob");
            // Index 0 selects a death; the restore gives the 3 diamonds back and consumes the
            // record, so the second attempt finds none.
            t.run("@as Alice bl deathrestore Bob 0");
            waitFor(t, "Restored 3 items to Bob.");
            t.run("@view Bob");
            t.saw("DIAMOND x3");
            t.run("@as Alice bl deathrestore Bob 0");
            waitFor(t, "No deaths found for Bob.");

            // an entry two days old, as the log keeps it: purge 1d takes only that one
            try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + new File(t.dataFolder, "modules/BlockLog/blocklog.db"));
                 Statement s = c.createStatement()) {
                // Timestamps are epoch milliseconds: now minus 172,800,000 ms is 48 hours back,
                // older than purge 1d's 24 hours, while Bob's entries are only seconds old.
                s.executeUpdate("INSERT INTO block_log (timestamp, player_uuid, player_name, action, world, x, y, z, block_type) VALUES ("
                        + (System.currentTimeMillis() - 172_800_000L) + ", 'u', 'Old', 0, 'world', 1, 64, 1, 'STONE')");
            }
            t.run("@as Alice bl purge 1d");
            waitFor(t, "Deleted 1 old entries.");
            // Only the hand-inserted row is deleted; Bob's break and placement are still found.
            runLogged(t, "@as Alice bl lookup Bob", "Lookup: Bob (2 entries)");
        }
    }

    @Test
    void blockLogRefusesMistakes() throws Exception {
        try (TestServer t = new TestServer(dir, BLOCKLOG)) {
            t.run("@join Alice");
            t.run("@op Alice");
            t.run("@join Bob");
            // Bob is not op and lacks the BlockLog permission.
            t.run("@as Bob bl near");
            t.saw("You do not have permission to use BlockLog.");
            // near needs a position, so the console is refused.
            t.run("bl near");
            t.saw("Only players can use this command.");
            // "1x" has no known time unit, so the duration is rejected before any rollback.
            t.run("@as Alice bl rollback Bob 1x");
            t.saw("Invalid time.");
            t.run("@as Alice bl lookup");
            t.saw("Usage: /bl lookup <player> [time] [radius]");
            t.run("@as Alice bl tp nowhere 1 2 3");
            t.saw("That world does not exist.");
            // Death lookups reply asynchronously, so even a miss has to be awaited.
            t.run("@as Alice bl death Nobody");
            waitFor(t, "No deaths found for Nobody.");
        }
    }

    @Test
    void auctionSellsBuysCancelsAndMailsBack() throws Exception {
        try (TestServer t = new TestServer(dir, AUCTION)) {
            t.saw("Module 'Auction' enabled.");
            t.run("@join Alice");
            t.run("@join Bob");
            t.run("@join Olga");
            t.run("@op Olga");
            // Balances start at $100 before these grants, as the sums below show.
            t.run("eco give Alice 100");
            t.run("eco give Bob 500");

            // Slot 52 starts a sale from the held item: with an empty hand it refuses, otherwise
            // it asks for the price in chat.
            t.run("@hold Alice AIR");
            t.run("@as Alice ah");
            t.run("@click Alice 52");
            t.saw("Hold the item you want to sell in your hand.");
            t.run("@hold Alice DIAMOND 4");
            t.run("@as Alice ah");
            t.run("@click Alice 52");
            t.saw("Type the price in chat.");
            // After an invalid price the sale is started again from slot 52 before a valid price
            // is typed.
            t.run("@chat Alice abc");
            t.saw("That is not a valid price.");
            t.run("@as Alice ah");
            t.run("@click Alice 52");
            t.run("@chat Alice 50");
            t.saw("Listed diamond x4 for $50.00. Fee: $10.00");

            t.run("@as Bob ah");
            t.run("@view Bob");
            t.saw("0: DIAMOND x4");
            // Clicking another player's listing asks for confirmation in chat; "yes" buys, pays
            // the seller and tells them.
            t.run("@click Bob 0");
            t.saw("Buy diamond for $50.00?");
            t.run("@chat Bob yes");
            t.saw("You bought diamond x4 for $50.00.");
            t.saw("[-> Alice] [MuteEssentials] Bob bought your diamond x4 for $50.00.");
            // both started with $100; the fee stays with no one
            t.run("money Bob");
            // Bob: 100 + 500 − 50 = 550. Alice: 100 + 100 − 10 fee + 50 sale = 240.
            t.saw("Balance of Bob: $550.00");
            t.run("money Alice");
            t.saw("Balance of Alice: $240.00");

            // own listing cancelled from "My listings"
            t.run("@hold Alice EMERALD 2");
            t.run("@as Alice ah");
            t.run("@click Alice 52");
            t.run("@chat Alice 20");
            t.run("@as Alice ah");
            // Slot 49 opens the seller's own listings, where a right-click cancels a listing and
            // returns the item to the inventory.
            t.run("@click Alice 49");
            t.run("@click Alice 0 right");
            t.saw("Listing cancelled. The item is back in your inventory.");

            // an admin takes a listing down: it goes to the seller's mail box, claimed from there
            t.run("@hold Alice GOLD_INGOT 3");
            t.run("@as Alice ah");
            t.run("@click Alice 52");
            t.run("@chat Alice 30");
            // Opening another player's listings needs a permission that op Olga has and Bob lacks.
            t.run("@as Bob ah Alice");
            t.saw("You do not have permission");
            t.run("@as Olga ah Alice");
            t.saw("[open] Listings: Alice");
            // An admin's right-click removes the listing and puts the item in the seller's auction
            // mail, not their inventory.
            t.run("@click Olga 0 right");
            t.saw("The item was mailed back to Alice.");
            claimMail(t, "GOLD_INGOT x3");
        }
    }

    @Test
    void auctionBuyRefusesOwnAndUnpaidListingsAndMailsToAFullInventory() throws Exception {
        try (TestServer t = new TestServer(dir, AUCTION)) {
            t.run("@join Alice");
            t.run("@join Bob");
            t.run("@hold Alice DIAMOND 4");
            t.run("@as Alice ah");
            t.run("@click Alice 52");
            // The $150 price is above Bob's starting $100, so his first purchase fails for lack of
            // money.
            t.run("@chat Alice 150");
            t.run("@as Alice ah");
            t.run("@click Alice 0");
            t.run("@chat Alice yes"); // a click on one's own listing opens no purchase prompt
            t.saw("[chat] PLAYER » Alice: yes");
            t.run("@as Bob ah");
            t.run("@click Bob 0");
            t.run("@chat Bob yes");
            t.saw("You need $150.00 to buy this.");

            t.run("eco give Bob 500");
            File blocker = new File(t.dataFolder, "data.yml.tmp/x"); // every save of data.yml fails
            assertTrue(blocker.mkdirs());
            t.run("@as Bob ah");
            t.run("@click Bob 0");
            t.run("@chat Bob yes");
            // With saves blocked, the charge fails even though Bob now has $600, and the listing
            // is put back on sale.
            t.saw("You need $150.00 to buy this.");
            t.saw("was put back because the buyer could not be charged");
            assertTrue(blocker.delete() && blocker.getParentFile().delete());

            // 64 × 36 = 2,304 stones fill all 36 storage slots, so the bought item cannot be given
            // and goes to mail instead.
            t.server.getPlayerExact("Bob").getInventory().addItem(new ItemStack(Material.STONE, 64 * 36));
            t.run("@as Bob ah");
            t.run("@click Bob 0");
            t.run("@chat Bob yes");
            t.saw("Your inventory is full. The item is waiting in your auction mail.");
            t.run("@as Bob ah");
            // Slot 50 opens the mail box, where the diamonds are waiting.
            t.run("@click Bob 50");
            t.run("@view Bob");
            t.saw("0: DIAMOND x4");
        }
    }

    /**
     * Opens Alice's auction GUI and checks that the mail button shows exactly one item. It then
     * opens mail with slot 50, claims slot 0, closes the GUI and checks the item is now in Alice's
     * inventory.
     */
    private static void claimMail(TestServer t, String item) {
        t.run("@as Alice ah");
        t.run("@view Alice");
        t.saw("Mail (1)");
        t.run("@click Alice 50");
        t.run("@view Alice");
        t.saw("0: " + item);
        t.run("@click Alice 0");
        t.saw("Item claimed.");
        t.run("@close Alice");
        t.run("@view Alice");
        t.saw(item);
    }

    @Test
    void auctionSweepMailsExpiredListingsBack() throws Exception {
        // DurationHours 0 makes a listing expire as soon as it is listed; the 6000 ticks give the
        // sweep timer time to mail it back.
        try (TestServer t = new TestServer(dir, AUCTION, "Auction:\n  DurationHours: 0")) {
            t.run("@join Alice");
            t.run("eco give Alice 100");
            t.run("@hold Alice DIAMOND 4");
            t.run("@as Alice ah");
            t.run("@click Alice 52");
            t.run("@chat Alice 50");
            t.saw("Listed diamond x4");
            t.run("@tick 6000");
            claimMail(t, "DIAMOND x4");
        }
    }

    @Test
    void antiVpnRefusesListedAddressesAndLetsInWhenTheApiIsDown() throws Exception {
        // Port 0 lets the system choose a free port, which port() reports for the ApiUrl.
        VpnApiServer api = VpnApiServer.start(0, VpnApiServer.DEFAULT_RANGES);
        try (TestServer t = new TestServer(dir, "Modules:\n  AntiVPN:\n    Enabled: true\n    ApiUrl: http://127.0.0.1:"
                + api.port() + "/api/fraud-check\n    Token: test-token")) {
            t.saw("Module 'AntiVPN' enabled.");
            // An address in the API's ranges is refused at login, one outside is let in, and
            // lookups() shows both were checked in order.
            t.run("@join Mallory ip=203.0.113.7");
            t.saw("[-> Mallory] [kick] Connections through a VPN or proxy are not allowed");
            assertNull(t.server.getPlayerExact("Mallory"));
            t.run("@join Alice ip=1.2.3.4");
            assertNotNull(t.server.getPlayerExact("Alice"));
            assertEquals(List.of("203.0.113.7", "1.2.3.4"), api.lookups());

            // With the API stopped, the lookup fails, is logged, and the player is let in anyway.
            api.stop();
            t.run("@join Eve ip=203.0.113.8");
            t.saw("[AntiVPN] Lookup failed");
            assertNotNull(t.server.getPlayerExact("Eve"));
        } finally {
            // Stopping again in finally shuts the API down even when an assertion fails earlier.
            api.stop();
        }
    }
}
