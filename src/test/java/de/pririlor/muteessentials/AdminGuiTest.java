/*
 * Drives the admin menu end to end through TestServer's scripted commands. @join, @op and @perm
 * set up players, @click presses a slot in the open menu and @chat answers a chat prompt. saw
 * looks for an output line, and since returns the lines of the last run. Results are checked both
 * in the messages and in the stored data and config.yml, covering the permission gate, a prompted
 * timed and permanent mute, the inventory view, a template ban and a module toggled on and off.
 */
package de.pririlor.muteessentials;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 38: /admingui, driven by clicks and chat as an admin does. */
class AdminGuiTest {
    @TempDir
    Path dir;

    @Test
    void adminGuiMutesThroughThePromptBansThroughTheTemplateAndTogglesAModule() throws Exception {
        // try-with-resources closes the test server even when an assertion fails.
        try (TestServer s = new TestServer(dir)) {
            s.run("@join Admin");
            s.run("@op Admin");
            s.run("@perm Admin muteessentials.rank.admin");
            s.run("@join Bob");
            // Bob's UUID string is the key under MutedPlayers and BannedPlayers in the data.
            String bob = s.server.getOfflinePlayer("Bob").getUniqueId().toString();
            // Fetched once and read again after each action, so the asserts rely on updates
            // landing in this same object.
            FileConfiguration data = s.plugin.getDataManager().getData();

            s.run("@as Bob admingui");
            // Bob lacks the admin permission, so the menu must not open for him.
            s.saw("[-> Bob] [MuteEssentials] You do not have permission");
            s.run("@as Admin admingui");
            s.saw("[-> Admin] [open] Admin Panel");

            // Players (13) -> Bob (11) -> mute templates (14) -> custom reason (51), answered in chat.
            s.run("@click Admin 13");
            s.run("@click Admin 11");
            s.saw("[open] Player: Bob");
            s.run("@click Admin 14");
            s.saw("[open] Mute: Bob");
            s.run("@click Admin 51");
            s.saw("Type <reason> | <time> in chat");
            // The answer has the form "reason | time"; 30m comes back as "30 minutes" in the
            // confirmation.
            s.run("@chat Admin Spamming links | 30m");
            s.saw("Bob was muted. Reason: Spamming links | Duration: 30 minutes");
            // since() holds only this chat run's lines, so no "[chat]" line means the answer was
            // not broadcast.
            assertFalse(s.since().stream().anyMatch(l -> l.startsWith("[chat]")), "the answer must not reach the chat");
            // The stored reason holds only the part before the "|".
            assertEquals("Spamming links", data.getString("MutedPlayers." + bob + ".reason"));
            // A permanent custom mute passes no duration, so "-1" doesn't end up in the reason.
            s.run("mute unmute Bob");
            s.run("@as Admin admingui");
            // Repeats the Players, Bob, mute templates and custom reason clicks from above.
            for (int slot : new int[] {13, 11, 14, 51}) s.run("@click Admin " + slot);
            s.run("@chat Admin Spam links | permanent");
            s.saw("Bob was muted. Reason: Spam links | Duration: permanent");
            // -1 is what the test expects as unmuteTime for a permanent mute.
            assertEquals(-1L, data.getLong("MutedPlayers." + bob + ".unmuteTime"));

            // Players -> Bob -> inventory (19): the bottom row takes no item, which would be lost on close.
            s.run("@as Admin admingui");
            // After these clicks and the close, the starter kit's wooden sword must still sit in
            // Admin's slot 0.
            for (int slot : new int[] {13, 11, 19, 81, 46}) s.run("@click Admin " + slot);
            s.run("@close Admin");
            assertEquals("WOODEN_SWORD", s.server.getPlayerExact("Admin").getInventory().getItem(0).getType().name());

            // Ban through the template: Players -> Bob -> ban templates (10) -> "Hacking" (10).
            s.run("@as Admin admingui");
            s.run("@click Admin 13");
            s.run("@click Admin 11");
            s.run("@click Admin 10");
            s.saw("[open] Ban: Bob");
            // The same slot number means something different in each menu: here it is the
            // "Hacking" template.
            s.run("@click Admin 10");
            s.saw("Bob was banned. Reason: Hacking");
            assertEquals("Hacking", data.getString("BannedPlayers." + bob + ".reason"));

            // Settings (15) -> Module:Auction (32) on, then off again.
            s.run("@as Admin admingui");
            s.run("@click Admin 15");
            s.saw("[open] Admin » Settings");
            // config.yml is loaded fresh from disk for each check, so the toggle must have been
            // saved and not only changed in memory.
            File config = new File(s.dataFolder, "config.yml");
            s.run("@click Admin 32");
            s.saw("Module 'Auction' enabled.");
            assertTrue(s.plugin.getModuleManager().getModule("Auction").isEnabled());
            assertTrue(YamlConfiguration.loadConfiguration(config).getBoolean("Modules.Auction.Enabled"));
            s.run("@click Admin 32");
            s.saw("Module 'Auction' disabled.");
            assertFalse(s.plugin.getModuleManager().getModule("Auction").isEnabled());
            // Default true, so a missing key fails the check instead of passing as false.
            assertFalse(YamlConfiguration.loadConfiguration(config).getBoolean("Modules.Auction.Enabled", true));
            // Off, /ah opens nothing; on again, one auction screen answers a click, not two.
            assertTrue(s.run("@as Admin ah").stream().noneMatch(l -> l.contains("[open]")));
            s.run("@click Admin 32");
            // An empty hand makes the sell click answer with the "Hold the item" reply.
            s.run("@hold Admin AIR");
            s.run("@as Admin ah");
            // Counting the reply lines catches a doubled handler after re-enabling, which would
            // give 2.
            assertEquals(1, s.run("@click Admin 52").stream().filter(l -> l.contains("Hold the item you want to sell")).count());
        }
    }
}
