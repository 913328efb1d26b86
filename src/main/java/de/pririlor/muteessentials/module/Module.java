/*
 * Base type for optional features. Each module carries a name, an enabled flag that ModuleManager
 * sets, a folder under the plugin's data folder and a lazily loaded config.yml in that folder.
 * Subclasses supply onEnable and onDisable.
 */
package de.pririlor.muteessentials.module;

import de.pririlor.muteessentials.MuteEssentials;
import de.pririlor.muteessentials.utils.Config;

import java.io.File;

import org.bukkit.configuration.file.FileConfiguration;

public abstract class Module {

    protected MuteEssentials plugin;

    protected String name;

    /**
     * Written by ModuleManager, which sets it before onEnable runs. An onEnable that clears it
     * reports a failed start.
     */
    protected boolean enabled;

    public Module(MuteEssentials plugin, String name) {
        this.plugin = plugin;
        this.name = name;
        this.enabled = false;
    }

    public abstract void onEnable();
    public abstract void onDisable();

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Returns the data folder for this module: {pluginDataFolder}/modules/{moduleName}
     */
    public File getDataFolder() {
        // For a module named X the path is <data folder>/modules/X. The folder and any missing
        // parents are created on demand.
        File folder = new File(plugin.getDataFolder(), "modules" + File.separator + name);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder;
    }

    /** Loaded once, so saveConfig writes the same object that getConfig hands out. */
    private Config config;

    public FileConfiguration getConfig() {
        if (config == null) config = new Config(getDataFolder(), "config.yml");
        return config.getFileConfiguration();
    }

    public void saveConfig() {
        // Loads the config first, so config is non-null when save runs.
        getConfig();
        config.save();
    }
}
