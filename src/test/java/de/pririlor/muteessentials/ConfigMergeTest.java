package de.pririlor.muteessentials;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.pririlor.muteessentials.utils.ConfigMerger;
import standin.StandinServer;

class ConfigMergeTest {
    @TempDir
    Path dir;

    @Test
    void mergeAddsMissingBundledKeysAndKeepsTheOwnersValues() throws Exception {
        StandinServer server = new StandinServer(dir.toFile(), null);
        JavaPlugin plugin = new JavaPlugin() { };
        File data = new File(dir.toFile(), "plugins/MuteEssentials");
        server.getPluginManager().add(plugin, new PluginDescriptionFile(Map.of("name", "MuteEssentials", "version", "1")),
                data, null, getClass().getClassLoader());
        data.mkdirs();
        Files.writeString(new File(data, "config.yml").toPath(), "Nick:\n  AllowRankNick: false\n");

        ConfigMerger.mergeBundled(plugin, "config.yml");

        YamlConfiguration merged = YamlConfiguration.loadConfiguration(new File(data, "config.yml"));
        assertEquals(false, merged.getBoolean("Nick.AllowRankNick"));
        assertTrue(merged.getBoolean("Nick.BlockRankNames"));
        assertTrue(merged.isSet("Commands.home.enabled"));
        assertTrue(merged.isSet("ConfigVersion"));
    }
}
