/*
 * Copies values from renamed keys to their new paths in the plugin's config and in both message
 * files, using fixed old-to-new tables. migrateAll runs migrate once per file. migrate loads the
 * file, copies each old value whose new key is still unset, and saves only if something was
 * copied. Old keys stay in place, and a second run copies nothing because every new key is then
 * set.
 */
package de.pririlor.muteessentials.utils;

import java.io.File;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class ConfigMigrator {

    private ConfigMigrator() {}

    /** Ordered: old dotted path -> new dotted path (old keys are kept, never removed). */
    private static final String[][] CONFIG_MIGRATIONS = {
            // Modules.AntiHack -> ClientDetection.HackDetection
            {"Modules.AntiHack.Enabled",               "ClientDetection.HackDetection.Enabled"},
            {"Modules.AntiHack.Action",                "ClientDetection.HackDetection.Action"},
            {"Modules.AntiHack.AlertPermission",       "ClientDetection.HackDetection.AlertPermission"},
            {"Modules.AntiHack.KickMessage",           "ClientDetection.HackDetection.KickMessage"},
            {"Modules.AntiHack.BrandPatterns",         "ClientDetection.HackDetection.BrandPatterns"},
            {"Modules.AntiHack.ChannelPatterns",       "ClientDetection.HackDetection.ChannelPatterns"},
            {"Modules.AntiHack.BypassUuids",           "ClientDetection.HackDetection.BypassUuids"},
            {"Modules.AntiHack.BypassNames",           "ClientDetection.HackDetection.BypassNames"},
            // ServerMOTD -> ServerListMOTD
            {"ServerMOTD.Enabled",                     "ServerListMOTD.Enabled"},
            {"ServerMOTD.Line1",                       "ServerListMOTD.Line1"},
            {"ServerMOTD.Line2",                       "ServerListMOTD.Line2"},
            // MOTD -> JoinMessage
            {"MOTD.Enabled",                           "JoinMessage.Enabled"},
            {"MOTD.Lines",                             "JoinMessage.Lines"},
    };

    /**
     * Applied to both message files in migrateAll.
     */
    private static final String[][] MESSAGES_MIGRATIONS = {
            {"GUI.AdminToggleDesc.MOTD",               "GUI.AdminToggleDesc.JoinMessage"},
            {"GUI.AdminToggleDesc.ServerMOTD",         "GUI.AdminToggleDesc.ServerListMOTD"},
            {"GUI.AdminToggleDesc.ModuleAntiHack",     "GUI.AdminToggleDesc.HackDetection"},
    };

    public static void migrateAll(JavaPlugin plugin) {
        migrate(plugin, "config.yml", CONFIG_MIGRATIONS);
        migrate(plugin, "messages-en.yml", MESSAGES_MIGRATIONS);
        migrate(plugin, "messages-de.yml", MESSAGES_MIGRATIONS);
    }

    private static void migrate(JavaPlugin plugin, String fileName, String[][] migrations) {
        File file = new File(plugin.getDataFolder(), fileName);
        // A missing file has nothing to migrate, so it is skipped without being created.
        if (!file.exists()) return;

        try {
            // loadConfiguration logs and returns an empty configuration for unreadable or invalid
            // YAML instead of throwing, so such a file matches no old key and is never rewritten.
            YamlConfiguration disk = YamlConfiguration.loadConfiguration(file);
            int migrated = 0;

            // Pairs run top to bottom, so each pair sees values copied by earlier pairs in the
            // same pass.
            for (String[] m : migrations) {
                String oldKey = m[0];
                String newKey = m[1];

                // Requiring the new key to be unset means a value already present at the new path
                // always wins over the legacy one.
                if (disk.isSet(oldKey) && !disk.isSet(newKey)) {
                    disk.set(newKey, disk.get(oldKey));
                    plugin.getLogger().info("  [migrate] " + fileName + ": copied " + oldKey + " -> " + newKey);
                    migrated++;
                }
            }

            if (migrated > 0) {
                disk.save(file);
                plugin.getLogger().info("Migrated " + migrated + " legacy key(s) in " + fileName
                        + " (originals kept).");
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Migration failed for " + fileName + ": " + e.getMessage());
        }
    }
}
