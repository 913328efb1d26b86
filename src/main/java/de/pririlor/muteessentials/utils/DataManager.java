package de.pririlor.muteessentials.utils;

import de.pririlor.muteessentials.MuteEssentials;
import de.pririlor.muteessentials.storage.MySqlStore;

import java.io.File;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * The central data store: data.yml in the data folder, or the central data in MySQL once
 * {@link #attachMySql} has taken it over. Every save is written straight away.
 */
public class DataManager {

    private final MuteEssentials plugin;
    private final Object lock = new Object();
    private final Config file;
    /** Set once the central data lives in MySQL; null while data.yml is in use. */
    private MySqlStore mysql;

    public DataManager(MuteEssentials plugin) {
        this.plugin = plugin;
        boolean created = !new File(plugin.getDataFolder(), "data.yml").exists();
        this.file = new Config(plugin.getDataFolder(), "data.yml");
        // A new file starts at the current version, so ConfigUpgrader has nothing to do with it.
        if (created) {
            file.getFileConfiguration().set("ConfigVersion", ConfigUpgrader.DATA_VERSION);
            file.save();
        }
    }

    /** The live store; callers change it under {@link #lock()} and then call {@link #save()}. */
    public FileConfiguration getData() {
        return file.getFileConfiguration();
    }

    public Object lock() {
        return lock;
    }

    /** Loads the central data from MySQL; from then on saves go there instead of to data.yml. */
    public void attachMySql(MySqlStore store) {
        String yaml = store.loadCentralData();
        // null means no central data yet (migration aborted) or a failed query. Keeping data.yml
        // for this run never overwrites central data that could not be read.
        if (yaml == null) {
            plugin.getLogger().warning("No central data could be read from MySQL; data.yml stays in use.");
            return;
        }
        synchronized (lock) {
            try {
                getData().loadFromString(yaml);
                this.mysql = store;
            } catch (InvalidConfigurationException e) {
                plugin.getLogger().severe("The central data in MySQL is not valid YAML; data.yml stays in use: " + e.getMessage());
            }
        }
    }

    /** @return false when the data could not be written. */
    public boolean save() {
        synchronized (lock) {
            if (mysql == null) return file.save();
            return mysql.saveCentralData(getData().saveToString());
        }
    }

    /** Writes the data on shutdown. */
    public void flush() {
        save();
    }

    /** Re-reads the data from data.yml, or from MySQL; the claims read anew protect at once. */
    public void reload() {
        synchronized (lock) {
            if (mysql == null) {
                file.reload();
            } else {
                String yaml = mysql.loadCentralData();
                if (yaml == null) return;
                try {
                    getData().loadFromString(yaml);
                } catch (InvalidConfigurationException e) {
                    plugin.getLogger().severe("The central data in MySQL is not valid YAML: " + e.getMessage());
                }
            }
        }
        plugin.getTeamClaimManager().invalidateClaimIndex();
    }
}
