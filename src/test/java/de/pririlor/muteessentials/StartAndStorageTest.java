package de.pririlor.muteessentials;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

import standin.HostPlugins;
import standin.StandinServer;
import standin.UpdateServer;

/** Jobs 1-5: start and stop, /mues, updates, file and MySQL storage, message language. */
class StartAndStorageTest {
    /** The test database that .ci/run creates on 127.0.0.1:3306. */
    private static final String DB = "jdbc:mysql://127.0.0.1:3306/muteessentials_test", DB_USER = "mues_test";
    /**
     * The name-based UUID that offline-mode servers give a player, built from "OfflinePlayer:"
     * plus the name. It lets data.yml keys and SQL rows be checked under the same id the plugin
     * stores.
     */
    private static final UUID ALICE = UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes(StandardCharsets.UTF_8));
    private static final UUID CARL = UUID.nameUUIDFromBytes("OfflinePlayer:Carl".getBytes(StandardCharsets.UTF_8));

    @TempDir
    Path dir;

    /**
     * Resolves a relative path inside this test's temp directory.
     */
    private File file(String path) {
        return dir.resolve(path).toFile();
    }

    /** A jar holding only a plugin.yml of the given version. */
    private static void jar(File file, String version) throws Exception {
        // Only name, version and main are written; versionIn later reads the version back to tell
        // which jar ended up where.
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry("plugin.yml"));
            out.write(("name: MuteEssentials\nversion: " + version + "\nmain: de.pririlor.muteessentials.MuteEssentials\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String versionIn(File jar) throws Exception {
        try (JarFile jf = new JarFile(jar); InputStream in = jf.getInputStream(jf.getEntry("plugin.yml"))) {
            return YamlConfiguration.loadConfiguration(new java.io.InputStreamReader(in, StandardCharsets.UTF_8)).getString("version");
        }
    }

    private static boolean printed(StandinServer server, String text) {
        // The output list is streamed while holding its monitor, because async work may add lines
        // to it at the same time.
        synchronized (server.output) {
            return server.output.stream().anyMatch(l -> l.contains(text));
        }
    }

    /** Ticks until a line with the text is printed (async HTTP may outlast TestServer's settling), then asserts it. */
    private static void await(StandinServer server, String text) {
        // Settles 5 ticks per loop until the text shows or 10 s pass; the final assert then
        // reports the whole output on failure.
        for (long end = System.currentTimeMillis() + 10_000; !printed(server, text) && System.currentTimeMillis() < end; ) {
            server.settle(5);
        }
        assertTrue(printed(server, text), "expected '" + text + "' in " + server.output);
    }

    @Test
    void startBindsCommandsWarnsOfConflictsCleansUpAndTidiesAtStop() throws Exception {
        // plugins is the server's plugin folder and data the plugin's own folder inside it.
        File plugins = file("plugins"), data = file("plugins/MuteEssentials");
        new File(plugins, "update").mkdirs();
        data.mkdirs();
        // Metrics off; fly gets the alias flieg and feed is disabled, both checked after start.
        Files.writeString(new File(data, "config.yml").toPath(), "Metrics:\n  Enabled: false\n"
                + "Commands:\n  fly: {enabled: true, aliases: [flieg]}\n  feed: {enabled: false}\n");
        // Leftovers: jar .tmp files in plugins and plugins/update, an unrelated Other.tmp, two
        // backups, and a data.yml.tmp in the data folder.
        for (String leftover : List.of("MuteEssentials-1.0.0.jar.tmp", "update/MuteEssentials-1.0.0.jar.tmp", "Other.tmp",
                "MuteEssentials-0.8.jar.backup", "MuteEssentials-0.9.jar.backup", "MuteEssentials/data.yml.tmp")) {
            Files.writeString(new File(plugins, leftover).toPath(), "x");
        }
        // Backup 0.8 is made one minute older than 0.9, so the two can be told apart by age.
        new File(plugins, "MuteEssentials-0.8.jar.backup").setLastModified(System.currentTimeMillis() - 60_000);
        File jar = new File(plugins, "MuteEssentials.jar");

        // As TestServer, but the plug-in runs from a jar and a second plug-in also declares /heal.
        StandinServer server = new StandinServer(dir.toFile(), null);
        HostPlugins.install(server);
        Map<String, Object> yaml;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            yaml = new Yaml().load(in);
        }
        MuteEssentials plugin = new MuteEssentials();
        // Registered with the test class loader, data as its folder and jar as its file, so the
        // plugin believes it runs from MuteEssentials.jar.
        server.getPluginManager().add(plugin, new PluginDescriptionFile(yaml), data, jar, getClass().getClassLoader());
        // An anonymous JavaPlugin named Rival declares heal as well, which produces the conflict
        // warning checked below.
        server.getPluginManager().add(new JavaPlugin() { }, new PluginDescriptionFile(Map.of("name", "Rival", "version", "1",
                "commands", Map.of("heal", Map.of()))), new File(plugins, "Rival"), null, getClass().getClassLoader());
        server.start();
        jar(jar, "1.0.0"); // written after start, so the stand-in doesn't load it as a second plug-in
        // 40 ticks let start-up tasks such as cleanup and the conflict check run.
        server.settle(40);

        await(server, "Plugin successfully enabled!");
        // No SEVERE line may appear during start; the full output is shown if one does.
        assertFalse(printed(server, "[SEVERE]"), String.join("\n", server.output));
        for (String name : List.of("config.yml", "messages-en.yml", "messages-de.yml", "data.yml")) {
            assertTrue(new File(data, name).isFile(), name);
        }
        await(server, "also provided by other plugins: /heal (Rival)");
        // Both .tmp jars, the older backup 0.8 and data.yml.tmp are removed. The newer backup 0.9
        // and Other.tmp, which does not carry the plugin's name, are kept.
        for (String gone : List.of("MuteEssentials-1.0.0.jar.tmp", "update/MuteEssentials-1.0.0.jar.tmp",
                "MuteEssentials-0.8.jar.backup", "MuteEssentials/data.yml.tmp")) {
            assertFalse(new File(plugins, gone).exists(), gone);
        }
        assertTrue(new File(plugins, "MuteEssentials-0.9.jar.backup").exists());
        assertTrue(new File(plugins, "Other.tmp").exists());

        server.line("@join Alice");
        server.line("@op Alice");
        // The configured alias flieg runs fly even though it is not declared in plugin.yml.
        server.line("@as Alice flieg");
        server.line("@as Alice feed");
        server.settle(20);
        assertTrue(printed(server, "[-> Alice] [MuteEssentials] Flight enabled for Alice."));
        assertTrue(printed(server, "[-> Alice] /feed [player]")); // disabled: no executor, only the usage
        assertFalse(printed(server, "[-> Alice] [MuteEssentials] Fed"));

        // A marker set only in memory shows up in data.yml after stop, so data is saved when the
        // plugin is disabled.
        plugin.getDataManager().getData().set("FlushedAtStop", true);
        server.stop();
        assertTrue(YamlConfiguration.loadConfiguration(new File(data, "data.yml")).getBoolean("FlushedAtStop"));
        // After stop, MuteEssentials.jar is gone and MuteEssentials-1.0.0.jar holds version 1.0.0,
        // so the jar is renamed to carry its version.
        assertFalse(jar.exists());
        assertEquals("1.0.0", versionIn(new File(plugins, "MuteEssentials-1.0.0.jar")));
    }

    @Test
    void oldFilesAreUpgradedMigratedAndMergedAtStart() throws Exception {
        File data = file("plugins/MuteEssentials");
        data.mkdirs();
        // messages-en.yml is at ConfigVersion 4, with an old Installed text and a toggle
        // description under MOTD.
        Files.writeString(new File(data, "messages-en.yml").toPath(), "ConfigVersion: 4\nUpdateSystem:\n"
                + "  Installed: '&aUpdate installed. &cPlease restart the server for it to take effect.'\n"
                + "GUI:\n  AdminToggleDesc:\n    MOTD: old toggle text\n");
        // The clan claim has only x and z corners and no heights.
        Files.writeString(new File(data, "data.yml").toPath(), "Clans:\n  red:\n    claims:\n      '1': {world: world, x1: 0, z1: 0, x2: 5, z2: 5}\n");
        // config.yml is at version 6, with the old enderchest command, an AntiHack action and
        // AllowRankNick false.
        try (TestServer t = new TestServer(dir, "ConfigVersion: 6", "Commands:", "  enderchest: {enabled: true, aliases: [echest]}",
                "Modules:", "  AntiHack: {Action: KICK}", "Nick:", "  AllowRankNick: false")) {
            YamlConfiguration config = YamlConfiguration.loadConfiguration(new File(data, "config.yml"));
            // The upgrade to version 8 renames enderchest to ec, keeping its aliases. It copies
            // the AntiHack action to ClientDetection.HackDetection.Action, keeping the old key,
            // and keeps the user's AllowRankNick while adding new keys with their defaults.
            assertEquals(8, config.getInt("ConfigVersion"));
            assertFalse(config.isSet("Commands.enderchest"));
            assertEquals(List.of("echest"), config.getStringList("Commands.ec.aliases"));
            assertEquals("KICK", config.getString("ClientDetection.HackDetection.Action"));
            assertEquals("KICK", config.getString("Modules.AntiHack.Action"));
            assertFalse(config.getBoolean("Nick.AllowRankNick"));
            assertTrue(config.getBoolean("Nick.BlockRankNames"));
            assertTrue(config.isSet("Commands.home.enabled"));

            YamlConfiguration en = YamlConfiguration.loadConfiguration(new File(data, "messages-en.yml"));
            // The outdated Installed text is replaced, the MOTD toggle text moves to JoinMessage,
            // and missing keys such as General.Prefix are added.
            assertTrue(en.getString("UpdateSystem.Installed").startsWith("&aUpdate downloaded and staged."));
            assertEquals("old toggle text", en.getString("GUI.AdminToggleDesc.JoinMessage"));
            assertTrue(en.isSet("General.Prefix"));
            YamlConfiguration clans = YamlConfiguration.loadConfiguration(new File(data, "data.yml"));
            // Claims without heights get y1 −64 and y2 319.
            assertEquals(-64, clans.getInt("Clans.red.claims.1.y1"));
            assertEquals(319, clans.getInt("Clans.red.claims.1.y2"));

            t.run("@join Alice");
            t.run("@op Alice");
            // The moved alias echest still opens the Ender Chest through the renamed ec command.
            t.run("@as Alice echest");
            t.saw("[-> Alice] [open] Ender Chest");
        }
        // Files with a syntax error are left for their owner to mend, not overwritten.
        Files.writeString(new File(data, "messages-de.yml").toPath(), "General:\n  Prefix: [x\n");
        try (TestServer t = new TestServer(dir, "Broken: [oops")) {
            // Neither broken file is rewritten: config.yml still holds exactly the written lines,
            // with TestServer's Metrics setting first, and messages-de.yml keeps its bad prefix.
            assertEquals("Metrics:\n  Enabled: false\nBroken: [oops\n", Files.readString(new File(data, "config.yml").toPath()));
            assertEquals("General:\n  Prefix: [x\n", Files.readString(new File(data, "messages-de.yml").toPath()));
        }
    }

    @Test
    void muesShowsThePanelReloadsAndLogsATestError() throws Exception {
        try (TestServer t = new TestServer(dir)) {
            t.run("@join Bob");
            t.run("@as Bob mues");
            // Bob sees the panel but not the reload line, which needs a permission he lacks.
            t.saw("[-> Bob] MuteEssentials v1.0.0");
            assertFalse(t.since().stream().anyMatch(l -> l.contains("/mues reload")));
            t.run("@as Bob mues reload");
            t.saw("[-> Bob] [MuteEssentials] You do not have permission to do that.");
            // The console holds every permission, so its panel also lists reload and update
            // download.
            t.run("mues");
            t.saw("[console] Reload: /mues reload");
            t.saw("[console] Install an update: /mues update download");

            // Language de and a new default-rank prefix are saved to config.yml, and a German
            // reload text with %LANG% to messages-de.yml.
            File configFile = new File(t.dataFolder, "config.yml"), deFile = new File(t.dataFolder, "messages-de.yml");
            YamlConfiguration config = YamlConfiguration.loadConfiguration(configFile);
            config.set("Language", "de");
            config.set("PrefixSystem.Ranks.default.prefix", "&8&lGAST &8» &7");
            config.save(configFile);
            YamlConfiguration de = YamlConfiguration.loadConfiguration(deFile);
            de.set("Reload.Success", "&aAlles neu geladen (%LANG%)");
            de.save(deFile);
            // Reload reads both files: the reply is German with %LANG% filled in as de, and Bob's
            // tab name takes the new prefix with its colour codes removed.
            t.run("mues reload");
            t.saw("[console] [MuteEssentials] Alles neu geladen (de)");
            t.saw("[tab] Bob is listed as GAST » Bob");

            // testerror logs a SEVERE line and a RuntimeException stack trace, then confirms in
            // the configured German.
            t.run("mues testerror");
            t.saw("[SEVERE] [MuteEssentials] Test error triggered by CONSOLE");
            t.saw("java.lang.RuntimeException: Test error from /mues testerror");
            t.saw("[console] [MuteEssentials] Ein Testfehler wurde ins Log geschrieben.");
        }
    }

    @Test
    void updatesAreFoundAnnouncedAndStaged() throws Exception {
        // repo holds versioned jars that UpdateServer serves; at start only 1.0.1 exists there.
        File repo = file("repo");
        repo.mkdirs();
        jar(new File(repo, "MuteEssentials-1.0.1.jar"), "1.0.1");
        File data = file("plugins/MuteEssentials");
        data.mkdirs();
        // The last run was 0.9.0, so an op gets the changelog banner.
        Files.writeString(new File(data, "data.yml").toPath(), "ConfigVersion: 1\nPlugin:\n  LastVersion: 0.9.0\n  SetupShown: true\n");
        UpdateServer updates = UpdateServer.start(0, repo);
        try (TestServer t = new TestServer(dir, "Update:", "  Url: http://127.0.0.1:" + updates.port() + "/")) {
            // The check at start runs asynchronously, so its notice is awaited.
            await(t.server, "Update available: 1.0.1 (running 1.0.0)");

            // A newer jar appears only after the first check, so finding it proves the check
            // repeats.
            jar(new File(repo, "MuteEssentials-1.0.2.jar"), "1.0.2");
            // 6 × 60 × 60 × 20 = 432,000 ticks, six hours at 20 ticks per second, is enough for
            // the periodic check to run again and find 1.0.2.
            t.run("@tick " + 6 * 60 * 60 * 20);
            await(t.server, "Update available: 1.0.2 (running 1.0.0)");

            // Ann is op before joining, so the join shows the update notice and the changelog line
            // from 0.9.0, after which LastVersion is stored as 1.0.0.
            t.run("@op Ann");
            t.run("@join Ann");
            t.saw("[-> Ann] [MuteEssentials] Update available: 1.0.2 (you have 1.0.0)");
            t.saw("[-> Ann] Version 0.9.0 -> 1.0.0");
            assertEquals("1.0.0", YamlConfiguration.loadConfiguration(new File(data, "data.yml")).getString("Plugin.LastVersion"));

            t.run("@join Bob");
            t.run("@as Bob mues update");
            t.saw("[-> Bob] [MuteEssentials] You do not have permission to do that.");
            // The console may check by hand, and its reply is awaited because the request is
            // asynchronous.
            t.run("mues update");
            await(t.server, "[console] [MuteEssentials] Update available: 1.0.2 (you have 1.0.0)");
            t.run("mues update download");
            await(t.server, "[console] [MuteEssentials] Update downloaded and staged.");
            // The download is staged in plugins/update under the running jar's name,
            // MuteEssentials-1.0.0.jar, while holding version 1.0.2.
            assertEquals("1.0.2", versionIn(file("plugins/update/MuteEssentials-1.0.0.jar")));
        } finally {
            updates.stop();
        }
    }

    /** Economy, an offline message for Carl (kept) and one for Bob (delivered), and the once-only kit. */
    private static void useStorage(TestServer t) {
        // Bob and Carl join and quit first so they are known offline players: Alice's message to
        // Bob reaches him when he rejoins, while Carl's stays stored.
        t.run("@join Bob");
        t.run("@join Carl");
        t.run("@quit Bob");
        t.run("@quit Carl");
        t.run("@join Alice");
        // eco give adds 50 to the starting balance, and the Starter kit can be claimed only once
        // per player.
        t.run("eco give Alice 50");
        t.run("@as Alice money");
        t.saw("[-> Alice] [MuteEssentials] Your balance: $");
        t.run("@as Alice msg Bob hello Bob");
        t.saw("Bob is offline.");
        t.run("@as Alice msg Carl hello Carl");
        t.run("@as Alice kit Starter");
        t.saw("[-> Alice] [MuteEssentials] You received the kit Starter.");
        t.run("@as Alice kit Starter");
        t.saw("[-> Alice] [MuteEssentials] This kit can only be claimed once.");
        t.run("@join Bob");
        t.saw("[-> Bob] [MuteEssentials] Messages you received while offline: 1");
        t.saw("[Alice -> me] hello Bob");
    }

    @Test
    void fileStorageKeepsMoneyMessagesAndKitClaimsInDataYml() throws Exception {
        try (TestServer t = new TestServer(dir)) {
            useStorage(t);
        }
        YamlConfiguration data = YamlConfiguration.loadConfiguration(file("plugins/MuteEssentials/data.yml"));
        // The starting 100 plus the 50 given makes 150; the kit is stored under the lowercase key
        // starter.
        assertEquals(150.0, data.getDouble("Economy." + ALICE + ".balance"));
        assertTrue(data.getLong("KitCooldowns." + ALICE + ".starter") > 0);
        // Carl's message is still kept in data.yml because he never rejoined.
        assertEquals("hello Carl", data.getMapList("OfflineMessages." + CARL).get(0).get("message"));
    }

    @Test
    void mySqlStorageMigratesOnceAndKeepsMoneyMessagesAndKitClaims() throws Exception {
        boolean up;
        // A plain TCP connect tells whether MySQL listens; without it the test is skipped, not
        // failed.
        try (Socket s = new Socket("127.0.0.1", 3306)) {
            up = true;
        } catch (java.io.IOException e) {
            up = false;
        }
        Assumptions.assumeTrue(up, "no MySQL server on 127.0.0.1:3306");
        try (Connection c = DriverManager.getConnection(DB, DB_USER, DB_USER); Statement s = c.createStatement()) {
            // Dropping the plugin's tables makes every run a first MySQL start, so the migration
            // always happens.
            s.execute("DROP TABLE IF EXISTS me_economy, me_offline_messages, me_kit_cooldowns, me_data");
        }
        File data = file("plugins/MuteEssentials");
        data.mkdirs();
        // data.yml holds Alice's balance of 180 and a shop warp, which the first MySQL start moves
        // over.
        Files.writeString(new File(data, "data.yml").toPath(), "ConfigVersion: 1\nEconomy:\n  " + ALICE
                + ":\n    balance: 180.0\n    name: Alice\nWarps:\n  shop: {world: world, x: 1.0, y: 64.0, z: 1.0, yaw: 0.0, pitch: 0.0}\n");
        String[] mysql = {"Storage:", "  MySQL:", "    Enabled: true", "    Host: 127.0.0.1", "    Port: 3306",
                "    Database: muteessentials_test", "    User: " + DB_USER, "    Password: " + DB_USER};
        try (TestServer t = new TestServer(dir, mysql)) {
            // One account and the central data (which includes the warps) are migrated, and the
            // warp list below reads from there.
            t.saw("Migration complete: 1 economy account(s) and central data moved to MySQL.");
            useStorage(t);
            t.run("@as Alice warp list");
            t.saw("[-> Alice] shop");
        }
        try (Connection c = DriverManager.getConnection(DB, DB_USER, DB_USER); Statement s = c.createStatement()) {
            ResultSet rs = s.executeQuery("SELECT balance FROM me_economy WHERE name = 'Alice'");
            assertTrue(rs.next());
            // 180 migrated plus 50 given makes 230, so the balance came from data.yml and not from
            // the starting amount.
            assertEquals(230.0, rs.getDouble(1));
            rs = s.executeQuery("SELECT kit FROM me_kit_cooldowns");
            assertTrue(rs.next());
            // The kit claim is stored as the lowercase name starter.
            assertEquals("starter", rs.getString(1));
            rs = s.executeQuery("SELECT target, message FROM me_offline_messages");
            assertTrue(rs.next());
            assertEquals(CARL.toString(), rs.getString(1));
            assertEquals("hello Carl", rs.getString(2));
            // Only Carl's message remains; Bob's was delivered on rejoin and removed.
            assertFalse(rs.next());
        }
        // A second start doesn't migrate again: data.yml's balance is no longer read.
        try (TestServer t = new TestServer(dir, mysql)) {
            assertFalse(t.since().stream().anyMatch(l -> l.contains("First MySQL start")));
            t.run("@join Alice");
            t.run("@as Alice money");
            // Still 230, read from MySQL, while data.yml's balance of 180 is ignored.
            t.saw("Your balance: $230.00");
        }
        // Central data that can't be written leaves the migration undone, to be tried again.
        try (Connection c = DriverManager.getConnection(DB, DB_USER, DB_USER); Statement s = c.createStatement()) {
            s.execute("DROP TABLE me_data");
            // A one-character yaml column cannot hold the central data, so writing it fails and
            // the migration is aborted.
            s.execute("CREATE TABLE me_data (name VARCHAR(32) PRIMARY KEY, yaml VARCHAR(1))");
        }
        try (TestServer t = new TestServer(dir, mysql)) {
            t.saw("Migration aborted");
            assertFalse(t.since().stream().anyMatch(l -> l.contains("Migration complete")));
        }
    }

    @Test
    void messagesFollowTheConfiguredLanguageAndThePlayersLocale() throws Exception {
        try (TestServer t = new TestServer(dir, "Language: de")) {
            t.run("mues");
            // The console answers in the configured German.
            t.saw("[console] Sprache: de");
            // A player's locale picks the language where a messages file exists: en_us gets
            // English, while fr_fr has none and falls back to the configured German.
            t.run("@join Alice locale=en_us");
            t.saw("[-> Alice] [MuteEssentials] Welcome, Alice! You received a starter kit.");
            t.run("@join Carl locale=fr_fr");
            t.saw("[-> Carl] [MuteEssentials] Willkommen, Carl! Du hast ein Starter-Kit erhalten.");
        }
        // A separate folder gives a fresh start without Language: de; a de_de locale still gets
        // German text, including the permission refusal.
        try (TestServer t = new TestServer(dir.resolve("en"))) {
            t.run("@join Bob locale=de_de");
            t.saw("[-> Bob] [MuteEssentials] Willkommen, Bob!");
            t.run("@as Bob mues reload");
            t.saw("[-> Bob] [MuteEssentials] Dazu hast du keine Berechtigung.");
        }
    }
}
