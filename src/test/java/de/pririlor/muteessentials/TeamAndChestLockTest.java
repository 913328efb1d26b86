/*
 * Drives a scripted test server through the team and ChestLock features and checks both its chat
 * output and the saved data file. Each test starts a fresh server in a temporary directory with
 * its own config lines, joins players, and feeds commands, clicks, block actions and moves through
 * ts.run. It then checks messages with ts.saw or reads the YAML data. foundAndClaim is the shared
 * setup: a team named Reds with one 11 x 11 claim. Later steps in a test rely on the state that
 * earlier steps left behind.
 */
package de.pririlor.muteessentials;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Container;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 39 (/team, its screens, the claim wand, claims, protection, claim flags) and 41 (ChestLock). */
class TeamAndChestLockTest {
    /**
     * A fresh folder per test, so each server starts with no data.yml from an earlier test.
     */
    @TempDir
    Path dir;

    /** Without the starter kit the wand lands in the first hotbar slot, the one in hand. */
    private static final String[] NO_KIT = {"StarterKit:", "  Enabled: false"};
    /**
     * Also leaves the starter kit off, so hotbar slots and messages match NO_KIT while ChestLock
     * runs.
     */
    private static final String[] CHEST_LOCK = {"StarterKit:", "  Enabled: false", "Modules:", "  ChestLock:",
            "    Enabled: true"};

    /** Alice founds Reds through the team screens, takes the wand from the land screen and claims 200..210. */
    private static void foundAndClaim(TestServer ts) {
        // The order matters: the team must exist before the land screen and the wand can be
        // reached.
        ts.run("@as Alice team");
        ts.saw("[open] Create team");
        // The slot numbers in @click are inventory slots of the screen that is open at that
        // moment, so the same number does different things on different screens.
        ts.run("@click Alice 13");
        ts.saw("Type the team name in chat");
        ts.run("@chat Alice Reds");
        ts.saw("You founded the team Reds");
        ts.saw("[open] Team");
        // Claiming before any corner is marked is refused, which shows that a selection is needed
        // first.
        ts.run("@as Alice team claim");
        ts.saw("Mark two corners with the claim wand first");
        ts.run("@click Alice 22");
        ts.saw("[open] Team » Land");
        ts.run("@click Alice 4");
        ts.saw("You received the claim wand");
        // Breaking a block with the wand sets corner 1, and using a block sets corner 2.
        ts.run("@break Alice 200 64 200");
        ts.saw("Corner 1 set at 200, 64, 200");
        ts.run("@use Alice 210 64 210");
        // Both corner coordinates count: 200 through 210 gives 11 blocks per side, and 11 x 11 =
        // 121.
        ts.saw("Selection: 11 x 11 (121 blocks)");
        ts.run("@as Alice team claim");
        ts.saw("Claim #1 created: 11 x 11 (121 blocks)");
    }

    @Test
    void teamScreensWandClaimAndProtection() throws Exception {
        try (TestServer ts = new TestServer(dir, NO_KIT)) {
            ts.run("@join Alice");
            ts.run("@join Bob");
            foundAndClaim(ts);
            // The claim is persisted at once under Clans.<team>.claims.<number>, with the corners
            // saved as x1..z2.
            var data = ts.plugin.getDataManager().getData();
            assertEquals("world", data.getString("Clans.Reds.claims.1.world"));
            assertEquals(210, data.getInt("Clans.Reds.claims.1.x2"));

            // A second click on the wand button gives no second wand.
            ts.run("@as Alice team");
            // Reopens the land screen, because the wand button sits in slot 4 there.
            ts.run("@click Alice 22");
            ts.run("@click Alice 4");
            ts.saw("You already have a claim wand");

            // Bob, an outsider, can neither break, place nor use inside the claim; outside he can.
            ts.run("@place Alice 205 65 207 CHEST");
            ts.saw("Alice placed CHEST");
            ts.run("@break Bob 205 64 205");
            ts.saw("break cancelled at world 205 64 205");
            ts.saw("This land belongs to Reds");
            ts.run("@place Bob 205 65 206 STONE");
            ts.saw("place cancelled at world 205 65 206");
            ts.run("@use Bob 205 65 207");
            ts.saw("Bob's click on world 205 65 207 was cancelled");
            // 300, 64, 300 lies outside 200..210, so the break goes through.
            ts.run("@break Bob 300 64 300");
            ts.saw("Bob broke GRASS_BLOCK at world 300 64 300");
            ts.run("@as Bob team claim");
            ts.saw("You are not in a team");

            // Trusted through /team trust, Bob may build there.
            ts.run("@as Alice team trust Nobody");
            ts.saw("Player not found");
            ts.run("@as Alice team trust Bob");
            ts.saw("Bob is now trusted on your land");
            ts.run("@break Bob 205 64 205");
            ts.saw("Bob broke GRASS_BLOCK at world 205 64 205");

            // Removing the claim in the land screen frees the land at once.
            ts.run("@as Alice team");
            // Slot 24 and then slot 10 revoke Bob's trust, so the next break inside the claim
            // fails again.
            ts.run("@click Alice 24");
            ts.run("@click Alice 10");
            ts.saw("Bob is no longer trusted");
            ts.run("@break Bob 204 64 204");
            ts.saw("break cancelled at world 204 64 204");
            ts.run("@as Alice team");
            ts.run("@click Alice 22");
            // A right-click on the claim entry opens the confirmation screen, where slot 11
            // confirms the removal.
            ts.run("@click Alice 19 right");
            ts.saw("[open] Remove claim?");
            ts.run("@click Alice 11");
            ts.saw("Claim #1 was removed");
            // The same block that was refused a moment earlier can now be broken, so no stale
            // protection remains after the removal.
            ts.run("@break Bob 204 64 204");
            ts.saw("Bob broke GRASS_BLOCK at world 204 64 204");
        }
    }

    @Test
    void claimsPastALimitOverlappingOrNearSpawnAreRefused() throws Exception {
        // The limits in this config are chosen so that each refusal case below crosses exactly one
        // of them.
        try (TestServer ts = new TestServer(dir, "StarterKit:", "  Enabled: false", "ClanSystem:", "  MaxClaims: 2",
                "  MaxClaimWidth: 20", "  MaxClaimDepth: 20", "  MaxClaimVolume: 300", "Spawn:", "  ClaimProtectRadius: 50")) {
            ts.run("@join Alice");
            ts.run("@join Bob");
            foundAndClaim(ts);
            ts.run("@op Alice");
            // The spawn is set at 500, 65, 500 so that the spawn-radius case has a known centre.
            ts.run("@move Alice 500 65 500");
            ts.run("@as Alice setspawn");
            // Each row holds the two corners and the expected refusal. 0..20 gives a width of 21,
            // which is over 20. 0..20 on z gives a depth of 21. 0..17 gives 18 x 18 = 324, which
            // is over 300. 530..535 lies within 50 blocks of the spawn.
            String[][] refused = {
                    {"0 64 0", "20 64 5", "The claim is too wide: 21 blocks, at most 20."},
                    {"0 64 0", "5 64 20", "The claim is too deep: 21 blocks, at most 20."},
                    {"0 64 0", "17 64 17", "The claim is too large: 324 blocks, at most 300."},
                    {"530 64 530", "535 64 535", "You cannot claim land within 50 blocks of the spawn."}};
            for (String[] claim : refused) {
                ts.run("@break Alice " + claim[0]);
                ts.run("@use Alice " + claim[1]);
                ts.run("@as Alice team claim");
                ts.saw(claim[2]);
            }
            // 0..5 gives 6 x 6 = 36 blocks, inside every limit, so this becomes claim #2 next to
            // the #1 made by foundAndClaim.
            ts.run("@break Alice 0 64 0");
            ts.run("@use Alice 5 64 5");
            ts.run("@as Alice team claim");
            ts.saw("Claim #2 created");
            // A third claim would go past MaxClaims: 2, so it is refused even though its size is
            // valid.
            ts.run("@break Alice 20 64 0");
            ts.run("@use Alice 25 64 5");
            ts.run("@as Alice team claim");
            ts.saw("Your team already has the most claims allowed (2).");

            ts.run("@as Bob team create Blues");
            ts.run("@as Bob team");
            ts.run("@click Bob 22");
            ts.run("@click Bob 4");
            // 210..215 shares the corner block 210, 64, 210 with Reds' 200..210, and one shared
            // block is enough to count as an overlap.
            ts.run("@break Bob 210 64 210");
            ts.run("@use Bob 215 64 215");
            ts.run("@as Bob team claim");
            ts.saw("This land overlaps a claim of the team Reds.");
            // A refused claim writes nothing, so the Blues team has no claims key at all.
            assertFalse(ts.plugin.getDataManager().getData().isSet("Clans.Blues.claims"));
        }
    }

    @Test
    void claimsReadAnewFromTheDataFileProtectAtOnce() throws Exception {
        // This is the same data file that the plugin reads, so the test can change it behind the
        // plugin's back.
        Path data = dir.resolve("plugins/MuteEssentials/data.yml");
        try (TestServer ts = new TestServer(dir, NO_KIT)) {
            ts.run("@join Bob");
            ts.run("@op Bob");
            // The break goes through before the file is edited, which shows that the land starts
            // free.
            ts.run("@break Bob 5 64 5");
            ts.saw("Bob broke GRASS_BLOCK at world 5 64 5");
            // The claim runs from y -64 to 319 over x and z 0..10, so the block at 6, 64, 6 lies
            // inside it.
            Files.writeString(data, "ConfigVersion: 1\nClans:\n  Reds:\n    leader: x\n    claims:\n"
                    + "      '1': {world: world, x1: 0, y1: -64, z1: 0, x2: 10, y2: 319, z2: 10}\n");
            // Bob was made op so that this reload is allowed. The next break is then cancelled
            // even though he is an op.
            ts.run("@as Bob home reload");
            ts.run("@break Bob 6 64 6");
            ts.saw("break cancelled at world 6 64 6");
        }
    }

    @Test
    void claimFlagsToggleInTheFlagScreen() throws Exception {
        try (TestServer ts = new TestServer(dir, NO_KIT)) {
            ts.run("@join Alice");
            ts.run("@join Bob");
            foundAndClaim(ts);
            // Entering the claim shows an entry message with the team name.
            ts.run("@move Alice 205 65 205");
            ts.saw("Reds | You entered a team claim");
            // A player on the team's ban list may not walk in.
            ts.run("@as Alice team ban Bob");
            ts.run("@move Bob 206 65 206");
            ts.saw("You may not enter the land of Reds");
            ts.saw("Bob stays at");
            ts.run("@as Alice team ban Bob");
            ts.saw("Bob may enter your land again");
            ts.run("@move Bob 206 65 206");
            // Banned while inside, he may still walk on and out.
            ts.run("@as Alice team ban Bob");
            ts.run("@move Bob 209 65 209");
            ts.saw("[move] Bob at world 209.0");
            // This lifts the ban again, so the PvP check below involves only the claim flags.
            ts.run("@as Alice team ban Bob");
            // With the PvP flag unset, damage between players inside the claim is cancelled, and
            // Alice keeps her health.
            ts.run("@damage Alice Bob 2");
            ts.saw("Alice is not hurt");
            ts.saw("PvP is disabled here");

            // Explosions are off by default: claimed blocks leave the list, others stay.
            World world = ts.server.getWorld("world");
            Block inside = world.getBlockAt(201, 64, 201);
            Block outside = world.getBlockAt(300, 64, 300);
            // A mutable list is needed because the listener removes protected blocks from the
            // event's list.
            EntityExplodeEvent boom = new EntityExplodeEvent(ts.server.getPlayer("Bob"), new ArrayList<>(List.of(inside, outside)));
            ts.server.getPluginManager().callEvent(boom);
            assertEquals(List.of(outside), boom.blockList());
            // Pistons are off by default: one in free land may not push a block into the claim, only beside it.
            BlockPistonExtendEvent push = new BlockPistonExtendEvent(world.getBlockAt(198, 64, 205),
                    List.of(world.getBlockAt(199, 64, 205)), BlockFace.EAST);
            ts.server.getPluginManager().callEvent(push);
            assertTrue(push.isCancelled());
            // At z 212 the claim, which spans z 200..210, is not touched, so the same push goes
            // through.
            push = new BlockPistonExtendEvent(world.getBlockAt(198, 64, 212), List.of(world.getBlockAt(199, 64, 212)), BlockFace.EAST);
            ts.server.getPluginManager().callEvent(push);
            assertFalse(push.isCancelled());

            // A member who is no officer may not toggle flags.
            ts.run("@as Alice team invite Bob");
            ts.run("@as Bob team accept");
            ts.saw("You joined the team Reds");
            ts.run("@as Bob team");
            ts.run("@click Bob 22");
            ts.run("@click Bob 19");
            ts.saw("[open] Claim flags #1");
            ts.run("@click Bob 19");
            ts.saw("Your team role does not allow this");
            // The refused click leaves the flag unwritten.
            assertFalse(ts.plugin.getDataManager().getData().isSet("Clans.Reds.claims.1.flags.PVP"));

            ts.run("@as Alice team");
            ts.run("@click Alice 22");
            ts.run("@click Alice 19");
            ts.saw("[open] Claim flags #1");
            // Clicking slot 19 in the flag screen toggles PVP on and saves it as true.
            ts.run("@click Alice 19");
            assertTrue(ts.plugin.getDataManager().getData().getBoolean("Clans.Reds.claims.1.flags.PVP"));
            ts.run("@damage Alice Bob 2");
            // Now PvP is allowed: 20 − 2 = 18.0 health.
            ts.saw("Alice has 18.0 health");
        }
    }

    @Test
    void chestLockOnPlaceAccessAndCommands() throws Exception {
        try (TestServer ts = new TestServer(dir, CHEST_LOCK)) {
            ts.run("@join Alice");
            ts.run("@join Bob");
            // With ChestLock on, placing a chest locks it to the player who placed it.
            ts.run("@place Alice 2 65 2 CHEST");
            ts.saw("Chest locked.");
            ts.run("@use Bob 2 65 2");
            ts.saw("This chest is locked by Alice");
            ts.saw("Bob's click on world 2 65 2 was cancelled");
            // A locked chest cannot be broken by anyone but its owner.
            ts.run("@break Bob 2 65 2");
            ts.saw("You cannot break this chest. It belongs to Alice");
            ts.run("@as Bob lockinfo");
            ts.saw("This chest is locked by Alice");
            ts.run("@as Bob unlock");
            ts.saw("Only Alice can change this chest");

            // Without an argument, trust only prints its usage.
            ts.run("@as Alice trust");
            ts.saw("Usage: /trust <player>");
            ts.run("@as Alice trust Nobody");
            ts.saw("Player not found");
            ts.run("@as Alice trust Bob");
            // Trust is set in two steps: the command starts a 30-second window, and the next
            // right-click on an owned chest applies it.
            ts.saw("Right-click your chest within 30 seconds");
            ts.run("@use Alice 2 65 2");
            ts.saw("Bob now has access");
            ts.run("@use Bob 2 65 2");
            ts.saw("[-> Bob] [open] Chest");
            ts.run("@close Bob");
            // Trust gives access to the chest contents but does not give the right to break it.
            ts.run("@break Bob 2 65 2");
            ts.saw("You cannot break this chest");
            // Untrust uses the same two steps, so the next click by Alice revokes the access.
            ts.run("@as Alice untrust Bob");
            ts.run("@use Alice 2 65 2");
            ts.saw("Bob no longer has access");
            ts.run("@use Bob 2 65 2");
            ts.saw("This chest is locked by Alice");

            ts.run("@as Alice unlock");
            ts.saw("Chest unlocked.");
            // Once unlocked, the chest can be locked by anyone, and Bob becomes its new owner.
            ts.run("@as Bob lock");
            ts.saw("Chest locked.");
            ts.run("@as Alice lock");
            ts.saw("This chest is already locked by Bob");
            // The new owner can break the chest. Afterwards lockinfo finds no chest at that spot.
            ts.run("@break Bob 2 65 2");
            ts.saw("Bob broke CHEST at world 2 65 2");
            ts.run("@as Bob lockinfo");
            ts.saw("Look at a chest first");
        }
    }

    @Test
    void chestLockStopsHoppersAndExplosions() throws Exception {
        try (TestServer ts = new TestServer(dir, CHEST_LOCK)) {
            ts.run("@join Alice");
            ts.run("@join Bob");
            ts.run("@place Alice 2 65 2 CHEST");
            // Each player places a hopper. Placing it locks it to that player, which shows in the
            // unlock below.
            ts.run("@place Alice 4 65 2 HOPPER");
            ts.run("@place Bob 6 65 2 HOPPER");
            World world = ts.server.getWorld("world");
            Inventory chest = inventory(world, 2), own = inventory(world, 4), bobs = inventory(world, 6);
            // move returns true when the transfer is cancelled. A transfer out of a locked chest
            // is allowed only into a container with the same owner or a team mate of the owner.
            assertFalse(move(ts, chest, own), "to the owner's own hopper");
            assertTrue(move(ts, chest, bobs), "to another owner's hopper");
            ts.run("@as Alice team create Reds");
            ts.run("@as Alice team invite Bob");
            ts.run("@as Bob team accept");
            // Once Bob is in Alice's team, the same transfer that was cancelled before is allowed.
            assertFalse(move(ts, chest, bobs), "to a team mate's hopper");
            // Bob is placed next to his hopper and uses it, so that the following unlock applies
            // to that hopper.
            ts.run("@move Bob 6.5 65 0.5");
            ts.run("@use Bob 6 65 2");
            ts.run("@close Bob");
            ts.run("@as Bob unlock");
            ts.saw("Chest unlocked.");
            // An unlocked hopper has no owner, so the locked chest may not feed it. Items may
            // still move into the chest.
            assertTrue(move(ts, chest, bobs), "to an unlocked hopper");
            assertFalse(move(ts, bobs, chest), "from an unlocked hopper");

            Block locked = world.getBlockAt(2, 65, 2), open = world.getBlockAt(6, 65, 2);
            // The locked chest is removed from the explosion's block list, and the unlocked hopper
            // stays in it.
            EntityExplodeEvent boom = new EntityExplodeEvent(ts.server.getPlayer("Bob"), new ArrayList<>(List.of(locked, open)));
            ts.server.getPluginManager().callEvent(boom);
            assertEquals(List.of(open), boom.blockList());
        }
    }

    private static Inventory inventory(World world, int x) {
        // The cast holds because every x used here points at a chest or hopper at y 65, z 2.
        return ((Container) world.getBlockAt(x, 65, 2).getState()).getInventory();
    }

    /** Fires a hopper move as the host would; true if a listener cancelled it. */
    private static boolean move(TestServer ts, Inventory from, Inventory to) {
        InventoryMoveItemEvent event = new InventoryMoveItemEvent(from, new ItemStack(Material.STONE), to);
        ts.server.getPluginManager().callEvent(event);
        return event.isCancelled();
    }
}
