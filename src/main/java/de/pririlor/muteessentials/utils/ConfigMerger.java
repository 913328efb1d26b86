/*
 * Adds keys that exist in a plugin's bundled copy of a YAML file but are missing from the copy on
 * disk, without changing values the disk copy already has. mergeBundled loads both files and hands
 * them to the recursive mergeSection, which fills gaps and records each added path for logging,
 * while countKeys sizes sections copied whole. The file is rewritten only when at least one leaf
 * key was added, and every failure is logged rather than thrown.
 */
package de.pririlor.muteessentials.utils;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class ConfigMerger {

    private ConfigMerger() {}

    public static void mergeBundled(JavaPlugin plugin, String fileName) {
        File file = new File(plugin.getDataFolder(), fileName);

        if (!file.exists()) {
            try {
                // With no file on disk the bundled copy is written out whole and nothing needs
                // merging; saveResource throws IllegalArgumentException when the jar has no such
                // resource, and ignoring it means a missing resource is not treated as an error.
                plugin.saveResource(fileName, false);
            } catch (IllegalArgumentException ignored) {}
            return;
        }

        try (InputStream in = plugin.getResource(fileName)) {
            if (in == null) return;

            YamlConfiguration bundled = YamlConfiguration.loadConfiguration(
                    new InputStreamReader(in, StandardCharsets.UTF_8));
            // load throws on a syntax error, so a broken file is left as it is.
            YamlConfiguration disk = new YamlConfiguration();
            disk.load(file);

            List<String> addedKeys = new ArrayList<>();
            int added = mergeSection(bundled, disk, "", addedKeys);

            if (added > 0) {
                disk.save(file);
                for (String k : addedKeys) {
                    plugin.getLogger().info("  [merge] " + fileName + ": added " + k);
                }
                plugin.getLogger().info("Merged " + added + " new keys into " + fileName);
            }
        } catch (Exception e) {
            // Merge failures are only logged, never thrown.
            plugin.getLogger().warning("Config merge failed for " + fileName + ": " + e.getMessage());
        }
    }

    private static int mergeSection(ConfigurationSection bundled, ConfigurationSection disk,
                                    String prefix, List<String> addedKeys) {
        int added = 0;
        for (String key : bundled.getKeys(false)) {
            // Example: prefix Economy and key StartBalance give Economy.StartBalance, the dotted
            // path used only in the log lines; at the root the empty prefix avoids a leading dot.
            String fullKey = prefix.isEmpty() ? key : prefix + "." + key;
            Object value = bundled.get(key);

            if (value instanceof ConfigurationSection bundledChild) {
                if (!disk.isConfigurationSection(key)) {
                    // Entire section absent from disk -> copy it wholesale.
                    disk.set(key, bundledChild);
                    int count = countKeys(bundledChild);
                    addedKeys.add(fullKey + " (section, " + count + " key" + (count == 1 ? "" : "s") + ")");
                    // Counts leaves rather than the section itself, so an empty bundled section
                    // adds zero and on its own does not trigger a save.
                    added += count;
                } else {
                    added += mergeSection(bundledChild, disk.getConfigurationSection(key), fullKey, addedKeys);
                }
            } else {
                // isSet is also true for a section, so a disk section where the bundled file has a
                // plain value is kept as it is.
                if (!disk.isSet(key)) {
                    disk.set(key, value);
                    addedKeys.add(fullKey);
                    added++;
                }
            }
        }
        return added;
    }

    private static int countKeys(ConfigurationSection section) {
        int count = 0;
        for (String key : section.getKeys(false)) {
            Object value = section.get(key);
            if (value instanceof ConfigurationSection child) {
                count += countKeys(child);
            } else {
                count++;
            }
        }
        return count;
    }
}
