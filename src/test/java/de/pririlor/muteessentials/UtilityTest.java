/*
 * Exercises MuteEssentials' utility commands end to end, on a fresh TestServer for each test. Each
 * test starts the server with optional config lines and joins Alice and Bob. It then runs commands
 * from the console, or as a player through "@as", and checks both the printed lines and the
 * player, world, inventory or saved file that changed. Players hold no permissions until "@op" or
 * "@perm" grants them, so a test usually checks the refusal first.
 */
package de.pririlor.muteessentials;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import net.milkbowl.vault.economy.Economy;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The utility commands (jobs 30-37), run by the console and by joined players. */
class UtilityTest {
    /**
     * JUnit gives each test its own empty directory, so config.yml and data.yml never carry over
     * between tests.
     */
    @TempDir
    Path dir;
    TestServer t;

    @AfterEach
    void stop() {
        // t is null when start() was never reached, or when the test already closed the server
        // itself.
        if (t != null) t.close();
    }

    private TestServer start(String... config) throws Exception {
        t = new TestServer(dir, config);
        t.run("@join Alice");
        t.run("@join Bob");
        return t;
    }

    private Player player(String name) {
        return t.server.getPlayerExact(name);
    }

    /** A player's state that the API stand-in offers no getter for. */
    private Object state(String name, String field) throws Exception {
        // getDeclaredField looks only at the player's runtime class, so the names passed (food,
        // flySpeed, walkSpeed) must be fields declared there.
        java.lang.reflect.Field f = player(name).getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(player(name));
    }

    private static long count(List<String> lines, String exact) {
        // Lines are stripped before the exact comparison, so a "[-> Bob]" line counts only when
        // nothing follows the prefix.
        return lines.stream().filter(l -> l.strip().equals(exact)).count();
    }

    @Test
    void gamemodeForSelfOtherAndConsole() throws Exception {
        start();
        // The number 1 and the name creative select the same mode, which is why the next call
        // reports no change.
        t.run("gamemode 1 Alice");
        t.saw("Game mode of Alice set to Creative.");
        assertEquals(GameMode.CREATIVE, player("Alice").getGameMode());
        t.run("gamemode creative Alice");
        t.saw("Alice is already in this game mode.");
        t.run("gamemode 1");
        t.saw("From the console, name a player");
        t.run("gamemode 3 Nobody");
        t.saw("Player not found.");
        t.run("@as Bob gamemode 1");
        t.saw("[-> Bob] [MuteEssentials] You do not have permission to do that.");
        t.run("@op Bob");
        // With no target name the mode applies to the sender; 3 selects spectator, and the next
        // call shows a name works too.
        t.run("@as Bob gamemode 3");
        assertEquals(GameMode.SPECTATOR, player("Bob").getGameMode());
        t.run("@as Bob gamemode spectator Alice");
        assertEquals(GameMode.SPECTATOR, player("Alice").getGameMode());
        t.run("@as Bob gamemode foo");
        t.saw("Unknown game mode.");
    }

    @Test
    void healFeedRepairFlySpeed() throws Exception {
        start();
        // The first name takes the damage and the second deals it, as the kill and death counts in
        // the stats test confirm.
        t.run("@damage Alice Bob 5");
        t.run("heal Alice");
        t.saw("[-> Alice] [MuteEssentials] You were healed by CONSOLE.");
        t.run("@damage Alice Bob 1");
        // Taking 1 after the heal leaves 19.0 of 20, which shows the heal restored full health.
        t.saw("Alice has 19.0 health");
        t.run("@as Bob heal");
        t.saw("[-> Bob] [MuteEssentials] You do not have permission to do that.");

        player("Bob").setFoodLevel(3);
        t.run("feed Bob");
        t.saw("[-> Bob] [MuteEssentials] You were fed by CONSOLE.");
        // The player class has no getter for food, so state reads its private field; feeding from
        // 3 brings it to the full 20.
        assertEquals(20, state("Bob", "food"));
        t.run("feed Nobody");
        t.saw("Player not found.");

        t.run("@op Alice");
        t.run("@hold Alice DIAMOND_SWORD");
        ItemStack sword = player("Alice").getInventory().getItemInMainHand();
        Damageable meta = (Damageable) sword.getItemMeta();
        // The sword is given a damage of 300 first; after the repair the view line mentions no
        // damage at all.
        meta.setDamage(300);
        sword.setItemMeta(meta);
        t.run("@as Alice repair");
        t.saw("Item repaired.");
        t.run("@view Alice");
        t.saw("DIAMOND_SWORD x1");
        assertFalse(t.since().stream().anyMatch(l -> l.contains("damage")));
        t.run("@hold Alice STONE");
        t.run("@as Alice repair");
        t.saw("This item cannot be repaired.");

        // Bob is flying after this, so the speed call below sets his fly speed, while Alice, on
        // the ground, gets her walk speed set.
        t.run("fly Bob");
        t.saw("[console] [MuteEssentials] Flight enabled for Bob.");
        t.saw("[-> Bob] [MuteEssentials] Your flight was enabled.");
        assertTrue(player("Bob").getAllowFlight() && player("Bob").isFlying());
        t.run("speed 3 Bob");
        t.saw("Speed of Bob set to 3.");
        // Each speed level is a tenth: 3 gives 0.3 and 5 gives 0.5, and 11 falls outside the 1 to
        // 10 range.
        assertEquals(0.3f, (float) state("Bob", "flySpeed"), 1e-6);
        t.run("@as Alice speed 5");
        assertEquals(0.5f, (float) state("Alice", "walkSpeed"), 1e-6);
        t.run("@as Alice speed 11");
        t.saw("The speed must be between 1 and 10.");
        // A second fly call toggles flight off again.
        t.run("fly Bob");
        assertFalse(player("Bob").getAllowFlight());
    }

    @Test
    void invseeAndEnderChestOpenTheTargetsLiveInventories() throws Exception {
        start();
        t.run("@op Alice");
        t.run("@as Alice invsee Alice");
        t.saw("You cannot open your own inventory this way.");
        t.run("@as Alice invsee Bob");
        t.run("@view Alice");
        t.saw("[view]   0: WOODEN_SWORD x1");
        // Clicking 0 picks the sword up in the open view and clicking 40 puts it down there;
        // reading slot 40 from Bob's own inventory shows the view edits his live inventory.
        t.run("@click Alice 0");
        t.run("@click Alice 40");
        assertEquals("WOODEN_SWORD", player("Bob").getInventory().getItem(40).getType().name());
        t.run("@close Alice");

        t.run("@as Alice ec Bob");
        t.saw("[open] Ender Chest");
        // shift-click Alice's first hotbar slot (raw 27 + 27) into Bob's ender chest
        t.run("@click Alice 54 shift");
        t.run("@close Alice");
        // This permission opens only Bob's own ender chest, where Alice's shifted sword now sits,
        // and not someone else's.
        t.run("@perm Bob muteessentials.enderchest");
        t.run("@as Bob enderchest");
        t.run("@view Bob");
        t.saw("[view]   0: WOODEN_SWORD x1");
        t.run("@close Bob");
        t.run("@as Bob ec Alice");
        t.saw("[-> Bob] [MuteEssentials] You do not have permission to do that.");
    }

    @Test
    void clearchatSeenPlaytime() throws Exception {
        start();
        List<String> out = t.run("clearchat");
        // The clear sends 100 blank lines to each player, counted here for Bob, followed by the
        // notice.
        assertEquals(100, count(out, "[-> Bob]"));
        t.saw("[-> Bob] [MuteEssentials] The chat was cleared by CONSOLE.");
        t.run("@as Bob cc");
        t.saw("[-> Bob] [MuteEssentials] You do not have permission to do that.");

        t.run("@quit Bob");
        t.run("seen Bob");
        // Bob quit during the previous run, so less than a second has passed and the age shows as
        // 0s.
        t.saw("Bob was last seen 0s ago.");
        t.run("seen Alice");
        t.saw("Alice is online right now.");
        t.run("seen Nobody");
        t.saw("Player not found.");

        // The statistic counts ticks, so dividing by 20 and then 60 gives minutes: 1300 ticks are
        // 65 seconds, at least 1 minute. The expected text is built from the same statistic, so
        // any extra ticks still match.
        t.run("@tick 1300");
        t.run("@as Alice playtime");
        long minutes = player("Alice").getStatistic(Statistic.PLAY_ONE_MINUTE) / 20 / 60;
        assertTrue(minutes >= 1);
        t.saw("[-> Alice] [MuteEssentials] Alice has played for " + minutes + "m.");
        t.run("playtime");
        t.saw("Only players can use this command.");
    }

    @Test
    void timeAndWeatherCommandsWithTheirAliases() throws Exception {
        // The config enables weatherclear and adds the alias clearsky; the loop below also tries
        // wc and sun.
        start("Commands:", "  weatherclear: {enabled: true, aliases: [clearsky]}");
        World world = Bukkit.getWorld("world");
        t.run("night");
        t.saw("Time set to night.");
        // The command prints each world's new time: 18000 after night and 1000 after day.
        t.saw("world: time is 18000");
        t.run("day");
        t.saw("world: time is 1000");
        t.run("thunder");
        t.saw("Weather set to thunder.");
        assertTrue(world.hasStorm() && world.isThundering());
        // Each alias gets a fresh rain first, and its name is the assertion message, so a failure
        // names the alias that did not clear the weather.
        for (String clear : new String[] {"weatherclear", "wc", "sun", "clearsky"}) {
            t.run("rain");
            assertTrue(world.hasStorm() && !world.isThundering());
            t.run(clear);
            t.saw("Weather set to clear.");
            assertFalse(world.hasStorm(), clear);
        }
        t.run("@as Alice day");
        t.saw("[-> Alice] [MuteEssentials] You do not have permission to do that.");
    }

    @Test
    void kitListClaimCooldownAndOnce() throws Exception {
        // Cooldown -1 makes Starter a once-only kit, and 60 gives Daily a 60-second wait, shown as
        // 1 minute. Only Daily needs a permission, so it stays out of the list until that is
        // granted.
        start("Kits:",
                "  Starter:",
                "    Cooldown: -1",
                "    Items:",
                "      - {material: BREAD, amount: 16}",
                "  Daily:",
                "    Cooldown: 60",
                "    Permission: kits.daily",
                "    Items:",
                "      - {material: DIAMOND_SWORD, name: '&bBlade', enchantments: ['sharpness:5']}");
        t.run("@as Alice kit");
        t.saw("- Starter");
        assertFalse(t.since().stream().anyMatch(l -> l.contains("- Daily")));
        // Kit names match regardless of case: starter, Starter, DAILY and daily all find their
        // kit.
        t.run("@as Alice kit starter");
        t.saw("You received the kit Starter.");
        t.run("@as Alice kit Starter");
        t.saw("This kit can only be claimed once.");
        t.run("@as Alice kit daily");
        t.saw("You do not have permission for this kit.");
        t.run("@perm Alice kits.daily");
        t.run("@as Alice kit DAILY");
        t.saw("You received the kit Daily.");
        t.run("@as Alice kit daily");
        t.saw("You can claim this kit again in 1 minute.");
        t.run("@as Alice kit nope");
        t.saw("The kit nope does not exist.");
        t.run("@view Alice");
        t.saw("BREAD x16");
        // The name's &b colour code does not show in the view, and the enchantment sharpness:5
        // appears as sharpness 5.
        t.saw("DIAMOND_SWORD x1 \"Blade\" sharpness 5");
        String alice = player("Alice").getUniqueId().toString();
        // The server is closed first, so data.yml is read only after it stopped; t is cleared so
        // stop() does not close it again.
        t.close();
        t = null;
        YamlConfiguration data = YamlConfiguration.loadConfiguration(new File(dir.toFile(), "plugins/MuteEssentials/data.yml"));
        // Cooldowns are stored under each player's UUID and the lower-case kit name, and both
        // claims left a positive value.
        assertTrue(data.getLong("KitCooldowns." + alice + ".starter") > 0);
        assertTrue(data.getLong("KitCooldowns." + alice + ".daily") > 0);
    }

    @Test
    void moneyPayBaltopEcoAndTheVaultProvider() throws Exception {
        start();
        t.run("@as Alice money");
        t.saw("[-> Alice] [MuteEssentials] Your balance: $100.00");
        // 30.555 is rounded to cents, 30.56, so Alice drops from 100 to 69.44 and Bob rises to
        // 130.56.
        t.run("@as Alice pay Bob 30.555");
        t.saw("[-> Alice] [MuteEssentials] You sent $30.56 to Bob.");
        t.saw("[-> Bob] [MuteEssentials] You received $30.56 from Alice.");
        t.run("@as Alice pay Bob 1000");
        t.saw("You do not have enough money.");
        t.run("@as Alice pay Bob abc");
        t.saw("Invalid amount.");
        t.run("money Bob");
        t.saw("Balance of Bob: $130.56");
        // Alice ends at 69.44 + 50 = 119.44, which tops the baltop list below.
        t.run("eco give Alice 50");
        t.saw("Gave $50.00 to Alice.");
        // Taking more than Bob holds takes only his whole 130.56, leaving 0 before his balance is
        // set to 7.
        t.run("eco take Bob 1000");
        t.saw("Took $130.56 from Bob.");
        t.run("eco set Bob 7");
        t.saw("Set the balance of Bob to $7.00.");
        t.run("@as Alice eco give Alice 5");
        t.saw("You do not have permission to do that.");
        t.run("baltop");
        t.saw("1. Alice - $119.44");
        t.saw("2. Bob - $7.00");

        // The plugin registers itself as Vault's Economy, so the same balances move through it:
        // Bob goes from 7 + 3 to 10 and cannot give up 100, and Alice goes from 119.44 - 19.44 to
        // 100.
        Economy vault = Bukkit.getServicesManager().load(Economy.class);
        assertTrue(vault.depositPlayer(player("Bob"), 3).transactionSuccess());
        assertFalse(vault.withdrawPlayer(player("Bob"), 100).transactionSuccess());
        assertTrue(vault.withdrawPlayer(player("Alice"), 19.44).transactionSuccess());
        t.run("@as Bob money");
        t.saw("[-> Bob] [MuteEssentials] Your balance: $10.00");
        t.run("@as Alice money");
        t.saw("[-> Alice] [MuteEssentials] Your balance: $100.00");
    }

    @Test
    void moneyChangesThatCannotBeSavedAreRefusedAndUndone() throws Exception {
        start();
        File blocker = new File(t.dataFolder, "data.yml.tmp");
        // a full directory where the save writes its temporary file: every save fails
        assertTrue(new File(blocker, "x").mkdirs());
        // Give and take report a failure, pay is refused as if money were short, and Bob's balance
        // is still 100 afterwards, so no change is kept in memory either.
        t.run("eco give Alice 50");
        t.saw("The transaction failed.");
        t.run("eco take Alice 10");
        t.saw("The transaction failed.");
        t.run("@as Alice pay Bob 30");
        t.saw("You do not have enough money.");
        t.run("money Bob");
        t.saw("Balance of Bob: $100.00");
        // The child goes first because File.delete removes a directory only when it is empty.
        assertTrue(new File(blocker, "x").delete() && blocker.delete());
        t.run("@as Alice pay Bob 30");
        t.saw("You sent $30.00 to Bob.");
        // The pay that went through is now on disk: Bob's saved balance is 100 + 30 = 130.
        assertEquals(130.0, YamlConfiguration.loadConfiguration(new File(t.dataFolder, "data.yml"))
                .getDouble("Economy." + player("Bob").getUniqueId() + ".balance"));
    }

    @Test
    void statsScreenShowsTheTargetsStatistics() throws Exception {
        start();
        // Breaking and then placing the block under Alice counts one mined and one placed. Bob
        // then takes 25 from Alice, more than his 20 health, so Bob dies and Alice gets the kill.
        t.run("@break Alice 0 -1 0");
        t.run("@place Alice 0 -1 0 STONE");
        t.run("@damage Bob Alice 25");
        t.run("@as Bob stats Alice");
        t.run("@view Bob");
        t.saw("Stats: Alice (45 slots)");
        t.saw("4: PLAYER_HEAD x1 \"Alice\"");
        t.saw("20: DIAMOND_SWORD x1 \"Player kills\" [1]");
        t.saw("22: DIAMOND_PICKAXE x1 \"Blocks mined\" [1]");
        t.saw("23: GRASS_BLOCK x1 \"Blocks placed\" [1]");
        // One kill and no deaths give a ratio of 1.0.
        t.saw("32: GOLDEN_APPLE x1 \"K/D ratio\" [1.0]");
        // With no name, Bob sees his own stats, where his death is counted.
        t.run("@as Bob stats");
        t.run("@view Bob");
        t.saw("21: SKELETON_SKULL x1 \"Deaths\" [1]");
        // clicks in the menu and in the viewer's own inventory below it are refused
        t.run("@hold Bob APPLE");
        // Slot 22 is in the menu, and 72 is 45 + 27, Bob's first hotbar slot holding the apple;
        // after both clicks the pickaxe and the apple are still where they were.
        t.run("@click Bob 22");
        t.run("@click Bob 72");
        t.run("@view Bob");
        t.saw("22: DIAMOND_PICKAXE");
        assertEquals("APPLE", player("Bob").getInventory().getItem(0).getType().name());
        t.run("@as Bob stats Nobody");
        t.saw("Player not found.");
    }
}
