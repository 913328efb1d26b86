/*
 * Wraps one YAML file in the plugin folder. The constructor creates the file when it is absent and
 * loads it, and getFileConfiguration hands out the live in-memory tree that callers edit. save
 * writes that tree back through a temporary file that is then swapped over the original. reload
 * reads the file again into the same configuration object, so references obtained earlier keep
 * pointing at it. Load failures in the constructor and in reload are logged and rethrown as
 * unchecked exceptions, while save reports failure only through its return value.
 */
package de.pririlor.muteessentials.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.bukkit.Bukkit;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class Config {
    private File file;
    private FileConfiguration fileConfiguration;

    public Config(File directory, String fileName) {
        this.file = new File(directory, fileName);
        // A newly created file is empty, which loads as a configuration with no keys rather than
        // failing.
        if (!this.file.exists()) {
            try {
                this.file.createNewFile();
                Bukkit.getLogger().info("Created config file: " + fileName);
            } catch (IOException e) {
                Bukkit.getLogger().severe("Could not create config file: " + fileName);
                throw new RuntimeException(e);
            }
        }

        this.fileConfiguration = new YamlConfiguration();
        try {
            this.fileConfiguration.load(this.file);
        } catch (IOException e) {
            Bukkit.getLogger().severe("Could not load config file: " + fileName);
            throw new RuntimeException(e);
        } catch (InvalidConfigurationException e) {
            Bukkit.getLogger().severe("Invalid config file: " + fileName);
            throw new RuntimeException(e);
        }
    }

    public FileConfiguration getFileConfiguration() {
        return fileConfiguration;
    }

    public File getFile() {
        return file;
    }

    /**
     * Speichert die Config atomar: zuerst in eine Temp-Datei, dann gegen die
     * echte Datei getauscht. So kann ein Server-Crash beim Speichern nie zu
     * einer halb geschriebenen (korrupten) YAML-Datei führen; die alte
     * Konfiguration bleibt im Zweifel erhalten.
     *
     * @return true bei Erfolg, sonst false (wird geloggt).
     */
    public boolean save() {
        // The temporary file sits next to the target so both are in the same directory, which the
        // atomic rename needs; for config.yml it is config.yml.tmp.
        File temp = new File(this.file.getParentFile(), this.file.getName() + ".tmp");
        try {
            this.fileConfiguration.save(temp);
            try {
                Files.move(temp.toPath(), this.file.toPath(),
                        StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                // Fehlerfreier Fallback (z.B. Dateisystem ohne Atomic-Move).
                Files.move(temp.toPath(), this.file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (IOException e) {
            Bukkit.getLogger().severe("Could not save config file: " + this.file.getName() + ": " + e.getMessage());
            // Deletes any leftover temporary file; the target is only ever replaced by the move,
            // so an error while writing the temporary file leaves it unchanged.
            temp.delete();
            return false;
        }
    }

    public void reload() {
        try {
            this.fileConfiguration.load(this.file);
        } catch (IOException e) {
            Bukkit.getLogger().severe("Could not reload config file: " + this.file.getName());
            throw new RuntimeException(e);
        } catch (InvalidConfigurationException e) {
            Bukkit.getLogger().severe("Invalid config file on reload: " + this.file.getName());
            throw new RuntimeException(e);
        }
    }
}
