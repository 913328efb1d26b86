package de.pririlor.muteessentials.utils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Upgrades the on-disk config files when the bundled defaults move to a newer schema version.
 *
 * <p>Each file carries a {@code ConfigVersion} integer.  On startup, {@link #run} compares the
 * bundled {@code *_VERSION} constant against what is stored on disk.  If the on-disk value is lower,
 * the file is backed up and every applicable upgrade step is run in order, writing the result
 * in-place so that the file reflects the current schema without destroying user values.</p>
 *
 * <p>To add a new upgrade step when the schema changes, bump the relevant {@code *_VERSION} constant
 * and add a step to the matching {@code *_STEPS} list.</p>
 */
public final class ConfigUpgrader {

    /** Current schema version of the bundled {@code config.yml}. */
    public static final int CONFIG_VERSION = 8;
    /** Current schema version of the bundled messages files. */
    public static final int MESSAGES_VERSION = 6;
    /** Current schema version of the bundled {@code data.yml}. */
    public static final int DATA_VERSION = 1;

    /**
     * Filled once in the static block; the order of add calls does not matter because upgradeFile
     * sorts a copy.
     */
    private static final List<UpgradeStep> CONFIG_STEPS = new ArrayList<>();
    private static final List<UpgradeStep> MESSAGES_STEPS = new ArrayList<>();
    private static final List<UpgradeStep> DATA_STEPS = new ArrayList<>();

    static {
        // v7: the long command sections (enderchest, staffchat, blocklog) are folded into their
        // short form (ec, sc, bl).  Each long section's aliases are merged into the short section,
        // then the long section is dropped.  An explicit "enabled: false" on the long section is
        // carried over.
        CONFIG_STEPS.add(new UpgradeStep(7, disk -> {
            String[][] renamed = {{"ec", "enderchest"}, {"sc", "staffchat"}, {"bl", "blocklog"}};
            for (String[] pair : renamed) {
                String current = "Commands." + pair[0];
                String legacy = "Commands." + pair[1];
                // A legacy path that is absent or not a section is skipped, and the short section
                // is left unchanged.
                if (!disk.isConfigurationSection(legacy)) {
                    continue;
                }
                // A legacy section without "enabled" counts as enabled, so only an explicit false
                // is carried over. Otherwise an "enabled" already set on the short section is
                // kept.
                if (!disk.getBoolean(legacy + ".enabled", true)) {
                    disk.set(current + ".enabled", false);
                } else if (!disk.isSet(current + ".enabled")) {
                    disk.set(current + ".enabled", true);
                }
                List<String> aliases = new ArrayList<>(disk.getStringList(current + ".aliases"));
                for (String alias : disk.getStringList(legacy + ".aliases")) {
                    // Aliases equal to either command name (case-insensitive) are dropped, and
                    // exact duplicates are skipped. For example, legacy ["EC", "echest",
                    // "enderchest"] merged into short ["echest"] gives ["echest"].
                    if (!alias.equalsIgnoreCase(pair[0]) && !alias.equalsIgnoreCase(pair[1])
                            && !aliases.contains(alias)) {
                        aliases.add(alias);
                    }
                }
                disk.set(current + ".aliases", aliases);
                // Setting null removes the whole legacy section, so the diff reports its keys as
                // removed.
                disk.set(legacy, null);
            }
        }));
        // v6: MySQL connection defaults.  Upgrade the on-disk values only if MySQL is NOT enabled
        // and only if the user still has the previous defaults verbatim.
        CONFIG_STEPS.add(new UpgradeStep(6, disk -> {
            // With MySQL enabled no connection setting is touched, even if it still matches the
            // old default.
            if (disk.getBoolean("Storage.MySQL.Enabled", false)) return;
            if ("?useSSL=false&allowPublicKeyRetrieval=true".equals(disk.getString("Storage.MySQL.Properties"))) {
                disk.set("Storage.MySQL.Properties", "?sslMode=PREFERRED&allowPublicKeyRetrieval=false");
            }
            if ("root".equals(disk.getString("Storage.MySQL.User"))) {
                // Bundled default is "muteessentials"; only touch it when the value is still
                // "root".  An admin who set something else is left alone.
                disk.set("Storage.MySQL.User", "muteessentials");
            }
        }));
        // v5: default API URL moved to the .network domain. Migrate untouched previous defaults;
        // a customised host is left alone.
        CONFIG_STEPS.add(new UpgradeStep(5, disk -> {
            String apiUrl = disk.getString("Modules.AntiVPN.ApiUrl");
            // The path after the old host, including its leading slash, is kept and appended to
            // the new host; any other host fails this prefix check and is left unchanged.
            if (apiUrl != null && apiUrl.startsWith("https://netsight.old-host.example/")) {
                disk.set("Modules.AntiVPN.ApiUrl", "https://netsight.network" + apiUrl.substring("https://netsight.old-host.example".length()));
            }
        }));
        // v1: strip the old starter-kit default "name" from the default items.
        // The old defaults were English "Starter Sword/Pickaxe/Axe" and German
        // "Starter-Schwert/Spitzhacke/Axt". This step removes that name only when the item still
        // uses a default material and an old default name; a custom name stays untouched.
        CONFIG_STEPS.add(new UpgradeStep(1, disk -> {
            List<Map<?, ?>> items = disk.getMapList("StarterKit.Items");
            if (items == null) return;
            Set<String> defaultMaterials = Set.of("WOODEN_SWORD", "WOODEN_PICKAXE", "WOODEN_AXE");
            Set<String> oldNames = Set.of(
                "&cStarter-Schwert", "&cStarter-Spitzhacke", "&cStarter-Axt",
                "&cStarter Sword", "&cStarter Pickaxe", "&cStarter Axe");
            boolean changed = false;
            for (Map<?, ?> item : items) {
                Object mat = item.get("material");
                // Only items whose material is one of the three default wooden tools are
                // considered, so a custom item keeps a matching name.
                if (mat == null || !defaultMaterials.contains(String.valueOf(mat))) continue;
                Object name = item.get("name");
                if (name != null && oldNames.contains(String.valueOf(name))) {
                    item.remove("name");
                    changed = true;
                }
            }
            // The list is written back only if a name was removed, so an untouched list produces
            // no write.
            if (changed) disk.set("StarterKit.Items", items);
        }));

        // v4: replace the » arrow in scoreboard lines and tab footer templates with ":".
        CONFIG_STEPS.add(new UpgradeStep(4, disk -> {
            for (String path : new String[] {"Scoreboard.Lines", "TabList.Footer"}) {
                List<String> lines = disk.getStringList(path);
                // An empty result also covers a missing path, so the key is not created.
                if (lines.isEmpty()) continue;
                List<String> out = new ArrayList<>();
                boolean changed = false;
                for (String line : lines) {
                    // Every » in a line is replaced, whether the line is a default or was
                    // customised.
                    String repl = line.replace("»", ":");
                    if (!repl.equals(line)) changed = true;
                    out.add(repl);
                }
                if (changed) disk.set(path, out);
            }
        }));

        // v3: ClanSuffix changed from '&8[&6%CLAN%&8]' to '&8[%COLOR%%CLAN%&8]'.
        // Migrate untouched previous defaults; a customised suffix is left alone.
        CONFIG_STEPS.add(new UpgradeStep(3, disk -> {
            String suffix = disk.getString("ClanSystem.ClanSuffix");
            // The match is exact, including the leading space; any other suffix is kept.
            if (" &8[&6%CLAN%&8]".equals(suffix)) {
                disk.set("ClanSystem.ClanSuffix", " &8[%COLOR%%CLAN%&8]");
            }
        }));

        // v2: the German scoreboard labels "Rang" and "Geld" become "Rank" and "Money".
        // Migrate untouched previous default lines; customised lines are left alone.
        CONFIG_STEPS.add(new UpgradeStep(2, disk -> {
            List<String> lines = disk.getStringList("Scoreboard.Lines");
            if (lines.isEmpty()) return;
            Map<String, String> defaults = Map.of(
                " &7ʀᴀɴɢ &8: %RANK%", " &7ʀᴀɴᴋ &8: %RANK%",
                " &7ɢᴇʟᴅ &8: &e%BALANCE%", " &7ᴍᴏɴᴇʏ &8: &e%BALANCE%",
                " &7ʀᴀɴɢ &8» %RANK%", " &7ʀᴀɴᴋ &8» %RANK%",
                " &7ɢᴇʟᴅ &8» &e%BALANCE%", " &7ᴍᴏɴᴇʏ &8» &e%BALANCE%"
            );
            boolean changed = false;
            List<String> out = new ArrayList<>();
            for (String line : lines) {
                // Lines that are not an old default pass through unchanged, and their order is
                // kept.
                String repl = defaults.getOrDefault(line, line);
                if (!repl.equals(line)) changed = true;
                out.add(repl);
            }
            if (changed) disk.set("Scoreboard.Lines", out);
        }));

        // v5: "Update installed. Restart" messages -> installs are now staged and
        // applied on the next restart. Customised strings are left alone.
        MESSAGES_STEPS.add(new UpgradeStep(5, disk -> {
            String installed = disk.getString("UpdateSystem.Installed");
            if ("&aUpdate installiert. &cNeustart erforderlich, damit die Änderungen wirksam werden.".equals(installed)) {
                disk.set("UpdateSystem.Installed",
                    "&aUpdate heruntergeladen und vorgemerkt. &cEs wird beim nächsten Neustart übernommen; bis dahin läuft die alte Version unverändert weiter.");
            } else if ("&aUpdate installed. &cPlease restart the server for it to take effect.".equals(installed)) {
                disk.set("UpdateSystem.Installed",
                    "&aUpdate downloaded and staged. &cIt is applied on the next restart; until then the running version stays untouched.");
            }
            String updateInstalled = disk.getString("UpdateSystem.UpdateInstalled");
            if ("&7Update installiert. &cBitte den Server neu starten.".equals(updateInstalled)) {
                disk.set("UpdateSystem.UpdateInstalled",
                    "&7Update vorgemerkt. &cBitte den Server neu starten.");
            } else if ("&7Update installed. &cPlease restart the server.".equals(updateInstalled)) {
                disk.set("UpdateSystem.UpdateInstalled",
                    "&7Update staged. &cPlease restart the server.");
            }
        }));

        // v4: AdminNick History line prefix changed from '&7» ' to '&8» ' (the rest of a
        // prefix starting with '&7» ' is kept).
        MESSAGES_STEPS.add(new UpgradeStep(4, disk -> {
            String current = disk.getString("GUI.AdminNickHistoryPrefix");
            if (current != null && current.startsWith("&7» ")) {
                // Drops only the leading "&7" and keeps "» " and the rest. For example, "&7» &f"
                // becomes "&8» &f".
                disk.set("GUI.AdminNickHistoryPrefix", "&8" + current.substring(2));
            }
        }));

        // v3: ClientDetected announcement '&8» ... &8nutzt' -> '&7» ... &7nutzt'.
        // Migrate untouched previous defaults (both English and German); a customised
        // message is left alone.
        MESSAGES_STEPS.add(new UpgradeStep(3, disk -> {
            String current = disk.getString("ClientDetection.ClientDetected");
            if ("&8» &7%PLAYER% &8is using &c%CLIENT%".equals(current)) {
                disk.set("ClientDetection.ClientDetected", "&7» &f%PLAYER% &7is using &c%CLIENT%");
            } else if ("&8» &7%PLAYER% &8nutzt &c%CLIENT%".equals(current)) {
                disk.set("ClientDetection.ClientDetected", "&7» &f%PLAYER% &7nutzt &c%CLIENT%");
            }
        }));

        // v2: ClanInfo header and footer switched to gray box-drawing bars. Migrate
        // untouched previous defaults (both English and German); a customised message
        // is left alone.
        MESSAGES_STEPS.add(new UpgradeStep(2, disk -> {
            final String prevEn = "&c&m          &r &c&lTEAM INFO &c&m\n" +
                "&7Tag: &8[&c%CLAN%&8]\n" +
                "&7Leader: &f%LEADER%\n" +
                "&7Officers: &f%OFFICERS%\n" +
                "&7Members: &f%MEMBERS%\n" +
                "&7Total: &f%TOTAL%\n" +
                "&7Claims: &f%CLAIMS%\n" +
                "&7Created: &f%CREATED%\n" +
                "&7Last change: &f%MODIFIED%\n" +
                "&c&m\n";
            final String prevDe = "&c&m          &r &c&lTEAM INFO &c&m\n" +
                "&7Tag: &8[&c%CLAN%&8]\n" +
                "&7Leader: &f%LEADER%\n" +
                "&7Officers: &f%OFFICERS%\n" +
                "&7Members: &f%MEMBERS%\n" +
                "&7Gesamt: &f%TOTAL%\n" +
                "&7Claims: &f%CLAIMS%\n" +
                "&7Erstellt: &f%CREATED%\n" +
                "&7Geändert: &f%MODIFIED%\n" +
                "&c&m\n";

            final String newEn = "&8&m\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500 &c&lTEAM INFO &8&m\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n" +
                "&7Tag: &8[&c%CLAN%&8]\n" +
                "&7Leader: &f%LEADER%\n" +
                "&7Officers: &f%OFFICERS%\n" +
                "&7Members: &f%MEMBERS%\n" +
                "&7Total: &f%TOTAL%\n" +
                "&7Claims: &f%CLAIMS%\n" +
                "&7Created: &f%CREATED%\n" +
                "&7Last change: &f%MODIFIED%\n" +
                "&8&m\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n";
            final String newDe = "&8&m\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500 &c&lTEAM INFO &8&m\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n" +
                "&7Tag: &8[&c%CLAN%&8]\n" +
                "&7Leader: &f%LEADER%\n" +
                "&7Officers: &f%OFFICERS%\n" +
                "&7Members: &f%MEMBERS%\n" +
                "&7Gesamt: &f%TOTAL%\n" +
                "&7Claims: &f%CLAIMS%\n" +
                "&7Erstellt: &f%CREATED%\n" +
                "&7Geändert: &f%MODIFIED%\n" +
                "&8&m\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n";

            String current = disk.getString("ClanSystem.ClanInfo");
            if (current == null) return;
            if (current.equals(prevEn)) {
                disk.set("ClanSystem.ClanInfo", newEn);
            } else if (current.equals(prevDe)) {
                disk.set("ClanSystem.ClanInfo", newDe);
            }
        }));

        // v1: ClanInfo now appends %CLAIMS%, %CREATED% and %MODIFIED%.
        // Migrate untouched previous defaults forward; if the user customised the
        // ClanInfo message themselves the file is left alone.
        MESSAGES_STEPS.add(new UpgradeStep(1, disk -> {
            final String oldEn = "&c&m          &r &c&lTEAM INFO &c&m\n" +
                "&7Tag: &8[&c%CLAN%&8]\n" +
                "&7Leader: &f%LEADER%\n" +
                "&7Officers: &f%OFFICERS%\n" +
                "&7Members: &f%MEMBERS%\n" +
                "&7Total: &f%TOTAL%\n" +
                "&c&m\n";
            final String oldDe = "&c&m          &r &c&lTEAM INFO &c&m\n" +
                "&7Tag: &8[&c%CLAN%&8]\n" +
                "&7Leader: &f%LEADER%\n" +
                "&7Officers: &f%OFFICERS%\n" +
                "&7Members: &f%MEMBERS%\n" +
                "&7Gesamt: &f%TOTAL%\n" +
                "&c&m\n";
            final String newEn = "&c&m          &r &c&lTEAM INFO &c&m\n" +
                "&7Tag: &8[&c%CLAN%&8]\n" +
                "&7Leader: &f%LEADER%\n" +
                "&7Officers: &f%OFFICERS%\n" +
                "&7Members: &f%MEMBERS%\n" +
                "&7Total: &f%TOTAL%\n" +
                "&7Claims: &f%CLAIMS%\n" +
                "&7Created: &f%CREATED%\n" +
                "&7Last change: &f%MODIFIED%\n" +
                "&c&m\n";
            final String newDe = "&c&m          &r &c&lTEAM INFO &c&m\n" +
                "&7Tag: &8[&c%CLAN%&8]\n" +
                "&7Leader: &f%LEADER%\n" +
                "&7Officers: &f%OFFICERS%\n" +
                "&7Members: &f%MEMBERS%\n" +
                "&7Gesamt: &f%TOTAL%\n" +
                "&7Claims: &f%CLAIMS%\n" +
                "&7Erstellt: &f%CREATED%\n" +
                "&7Geändert: &f%MODIFIED%\n" +
                "&c&m\n";
            String current = disk.getString("ClanSystem.ClanInfo");
            if (current == null) return;
            if (current.equals(oldEn)) {
                disk.set("ClanSystem.ClanInfo", newEn);
            } else if (current.equals(oldDe)) {
                disk.set("ClanSystem.ClanInfo", newDe);
            }
        }));

        // v0 → v1: add clan timestamps and backfill min/max Y on existing regions so they cover
        // the full world height.
        DATA_STEPS.add(new UpgradeStep(0, disk -> {
            ConfigurationSection clans = disk.getConfigurationSection("Clans");
            if (clans == null) return;

            // One timestamp is shared by every clan backfilled in this run.
            long now = System.currentTimeMillis();
            for (String clanName : clans.getKeys(false)) {
                String base = "Clans." + clanName;

                // Existing timestamps are kept; only missing ones are filled.
                if (!disk.isSet(base + ".createdAt")) {
                    disk.set(base + ".createdAt", now);
                }
                if (!disk.isSet(base + ".modifiedAt")) {
                    disk.set(base + ".modifiedAt", now);
                }

                ConfigurationSection claims = disk.getConfigurationSection(base + ".claims");
                if (claims != null) {
                    for (String id : claims.getKeys(false)) {
                        String cbase = base + ".claims." + id;
                        String worldName = disk.getString(cbase + ".world");
                        // A claim without a world name keeps its y values as they are.
                        if (worldName == null) continue;
                        // If the world is not loaded at this point, the fallback -64 to 319 is
                        // used. getMaxHeight is exclusive, so a world with min -64 and max 320
                        // gives y1 = -64 and y2 = 319.
                        World world = Bukkit.getWorld(worldName);
                        int minY = (world != null) ? world.getMinHeight() : -64;
                        int maxY = (world != null) ? world.getMaxHeight() - 1 : 319;
                        // y1 and y2 of every claim with a world are overwritten, even if they were
                        // already set.
                        disk.set(cbase + ".y1", minY);
                        disk.set(cbase + ".y2", maxY);
                    }
                }

                // A clan can hold a single "claim" section as well as the "claims" map, and both
                // get the full height.
                if (disk.isSet(base + ".claim")) {
                    String worldName = disk.getString(base + ".claim.world");
                    if (worldName == null) continue;
                    World world = Bukkit.getWorld(worldName);
                    int minY = (world != null) ? world.getMinHeight() : -64;
                    int maxY = (world != null) ? world.getMaxHeight() - 1 : 319;
                    disk.set(base + ".claim.y1", minY);
                    disk.set(base + ".claim.y2", maxY);
                }
            }
        }));
    }

    private ConfigUpgrader() {}

    /** Runs all applicable upgrades for every managed config file. Safe to call on every startup. */
    public static void run(JavaPlugin plugin) {
        upgradeFile(plugin, "config.yml", CONFIG_VERSION, CONFIG_STEPS);
        upgradeFile(plugin, "messages-en.yml", MESSAGES_VERSION, MESSAGES_STEPS);
        // Both language files share one version constant and one step list.
        upgradeFile(plugin, "messages-de.yml", MESSAGES_VERSION, MESSAGES_STEPS);
        upgradeFile(plugin, "data.yml", DATA_VERSION, DATA_STEPS);
    }

    private static void upgradeFile(JavaPlugin plugin, String fileName, int targetVersion, List<UpgradeStep> steps) {
        File file = new File(plugin.getDataFolder(), fileName);
        // A missing file is not created or upgraded here.
        if (!file.exists()) return;

        YamlConfiguration disk;
        try {
            // A file that cannot be loaded is skipped before any backup is taken.
            disk = new YamlConfiguration();
            disk.load(file);
        } catch (Exception e) {
            plugin.getLogger().warning("Could not load " + fileName + " for upgrade check: " + e.getMessage());
            return;
        }

        // A file without ConfigVersion counts as v0, so every step for that file runs.
        int currentVersion = disk.getInt("ConfigVersion", 0);
        // A file already at or above the bundled version is left as is; nothing is ever
        // downgraded.
        if (currentVersion >= targetVersion) return;

        plugin.getLogger().info("Upgrading " + fileName + ": v" + currentVersion + " -> v" + targetVersion + "...");

        // The backup is taken before any step touches the data; if it fails the file is not
        // modified at all.
        if (!backup(plugin, file)) {
            plugin.getLogger().severe("Aborting upgrade of " + fileName + ": backup failed.");
            return;
        }

        // Taken before the steps run so logDiff can compare it with the state after them.
        Map<String, Object> before = snapshot(disk);
        int applied = 0;
        // Sort a copy so the shared static list is never reordered; the messages list is reused
        // for both language files.
        List<UpgradeStep> ordered = new ArrayList<>(steps);
        // Steps are registered out of order (config adds 7, 6, 5, 1, 4, 3, 2), so they must be
        // sorted ascending. Step 4 depends on this: it runs after step 2, whose replacement lines
        // still contain », and step 4 then turns that » into ":".
        ordered.sort(Comparator.comparingInt(s -> s.fromVersion));
        for (UpgradeStep step : ordered) {
            // A step runs when currentVersion <= fromVersion < targetVersion, so each step moves a
            // file from fromVersion to fromVersion + 1. For example, a config.yml at v3 with
            // target 8 runs steps 3, 4, 5, 6 and 7 and skips steps 1 and 2.
            if (step.fromVersion < currentVersion || step.fromVersion >= targetVersion) continue;
            try {
                plugin.getLogger().info("  [upgrade] " + fileName + ": running step v"
                        + step.fromVersion + " -> v" + (step.fromVersion + 1));
                step.action.accept(disk);
                applied++;
            } catch (Exception e) {
                plugin.getLogger().severe("Upgrade step v" + step.fromVersion + " -> v"
                        + (step.fromVersion + 1) + " failed in " + fileName + ": " + e.getMessage());
                // Returning here skips the version bump and the save, so whatever earlier steps
                // changed in memory is discarded. The file stays on its old version and every step
                // is retried on the next start; the backup taken above remains.
                return;
            }
        }

        // The version is bumped only after every selected step has succeeded, so a file never
        // claims a schema its content does not have.
        disk.set("ConfigVersion", targetVersion);
        logDiff(plugin, fileName, before, snapshot(disk));

        // If saving fails the version bump is lost too, so the whole upgrade runs again on the
        // next start from the same on-disk version.
        if (!trySave(plugin, file, disk, fileName)) {
            // The upgrade steps ran on an in-memory copy but never reached disk (full disk /
            // read-only file). Report a failure instead of claiming a successful upgrade —
            // the file stays on the old version and the upgrade is retried on the next start.
            plugin.getLogger().severe("Upgrade of " + fileName + " could NOT be written to disk. "
                    + "The file stays on v" + currentVersion + " and the upgrade runs again on the next start.");
            return;
        }
        plugin.getLogger().info("Upgraded " + fileName + " from v" + currentVersion + " to v"
                + targetVersion + " (" + applied + " step(s) applied).");
    }

    /** Flattens a config into dot-separated key paths to scalar values or list references. */
    private static Map<String, Object> snapshot(YamlConfiguration disk) {
        Map<String, Object> out = new LinkedHashMap<>();
        collectKeys(disk, "", out);
        return out;
    }

    private static void collectKeys(ConfigurationSection sec, String prefix,
                                    Map<String, Object> out) {
        for (String key : sec.getKeys(false)) {
            String full = prefix.isEmpty() ? key : prefix + "." + key;
            Object value = sec.get(key);
            // Nested sections are flattened, so only leaf paths appear in the diff, for example
            // "Commands.ec.aliases".
            if (value instanceof ConfigurationSection child) {
                collectKeys(child, full, out);
            } else {
                out.put(full, value);
            }
        }
    }

    /**
     * Writes every key the upgrade added, removed or value-changed to the server log, so an
     * operator can see exactly what was rewritten in their file. The {@code ConfigVersion} bump
     * itself is skipped — it is always part of the upgrade and only adds noise.
     */
    private static void logDiff(JavaPlugin plugin, String fileName,
                                Map<String, Object> before, Map<String, Object> after) {
        // Removals are logged first, then additions and changes in the order of the upgraded file.
        for (String key : before.keySet()) {
            if (!after.containsKey(key)) {
                plugin.getLogger().info("  [upgrade] " + fileName + ": removed " + key);
            }
        }
        for (Map.Entry<String, Object> entry : after.entrySet()) {
            String key = entry.getKey();
            if (key.equals("ConfigVersion")) continue;
            if (!before.containsKey(key)) {
                plugin.getLogger().info("  [upgrade] " + fileName + ": added " + key
                        + " = " + truncate(entry.getValue()));
            } else if (!Objects.equals(before.get(key), entry.getValue())) {
                plugin.getLogger().info("  [upgrade] " + fileName + ": changed " + key
                        + " (" + truncate(before.get(key)) + " -> " + truncate(entry.getValue()) + ")");
            }
        }
    }

    private static String truncate(Object value) {
        if (value == null) return "null";
        String s = String.valueOf(value).replace("\n", "\\n");
        // Newlines are escaped so a multi-line message stays on one log line. A 70-character value
        // logs as its first 60 characters plus "...".
        return s.length() > 60 ? s.substring(0, 60) + "..." : s;
    }

    private static boolean backup(JavaPlugin plugin, File file) {
        try {
            File backupDir = new File(plugin.getDataFolder(), "backups");
            // If the folder cannot be created, the backup reports failure and the upgrade is
            // aborted.
            if (!backupDir.exists() && !backupDir.mkdirs()) return false;

            // The stamp has one-second precision; two backups of the same file in the same second
            // overwrite each other.
            String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
            File target = new File(backupDir, file.getName() + "." + stamp + ".bak");
            Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            pruneOldBackups(backupDir, file.getName(), 10);
            plugin.getLogger().info("Backup created: backups/" + target.getName());
            return true;
        } catch (Exception e) {
            plugin.getLogger().warning("Backup failed for " + file.getName() + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Keeps only the {@code keep} most recent upgrade backups for {@code baseName}, so the backups
     * folder does not grow without bound across plugin updates.
     */
    private static void pruneOldBackups(File backupDir, String baseName, int keep) {
        // The prefix includes the trailing dot, so "config.yml." matches only that file's backups.
        File[] backups = backupDir.listFiles((d, n) -> n.startsWith(baseName + ".") && n.endsWith(".bak"));
        // listFiles returns null if the folder cannot be read; then nothing is pruned.
        if (backups == null || backups.length <= keep) return;
        // Sorted oldest first by modification time. With 12 backups and keep = 10, the two oldest
        // are deleted.
        Arrays.sort(backups, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        for (int i = 0; i < backups.length - keep; i++) {
            // A file that cannot be deleted now is scheduled for deletion when the JVM exits.
            if (!backups[i].delete()) backups[i].deleteOnExit();
        }
    }

    /** Saves the upgraded file; returns {@code false} (and logs) if it could not be written. */
    private static boolean trySave(JavaPlugin plugin, File file, YamlConfiguration disk, String fileName) {
        try {
            disk.save(file);
            return true;
        } catch (Exception e) {
            plugin.getLogger().severe("Could not save " + fileName + " after upgrade: " + e.getMessage());
            return false;
        }
    }

    /**
     * fromVersion is the version a file must be at for this step to apply; the step moves it one
     * version up.
     */
    private static final class UpgradeStep {
        final int fromVersion;
        final Consumer<YamlConfiguration> action;

        UpgradeStep(int fromVersion, Consumer<YamlConfiguration> action) {
            this.fromVersion = fromVersion;
            this.action = action;
        }
    }
}
