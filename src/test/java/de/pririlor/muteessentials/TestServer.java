/*
 * Boots a StandinServer in the given directory with MuteEssentials registered from the test class
 * path, so tests can feed it console or "@" lines and read back what it printed. The constructor
 * writes config.yml before the plugin is added and the server started, so the plugin finds it when
 * it enables. run records where the shared output list ends, sends the line and settles; since and
 * saw then look only at lines printed after that mark. close stops the server.
 */
package de.pririlor.muteessentials;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.bukkit.plugin.PluginDescriptionFile;
import org.yaml.snakeyaml.Yaml;

import standin.HostPlugins;
import standin.StandinServer;

/** The stand-in server with MuteEssentials loaded from the test class path, started as a server owner starts it. */
final class TestServer implements AutoCloseable {
    final StandinServer server;
    final File dataFolder;
    final MuteEssentials plugin;
    private int mark;

    /** Starts with a config.yml holding the given lines (merged with the bundled one at start). */
    TestServer(Path dir, String... configLines) throws Exception {
        server = new StandinServer(dir.toFile(), null);
        HostPlugins.install(server);
        dataFolder = new File(dir.toFile(), "plugins/MuteEssentials");
        dataFolder.mkdirs();
        // Metrics is written first at top level, so the caller's lines add further top-level keys
        // after it.
        Files.writeString(new File(dataFolder, "config.yml").toPath(),
                "Metrics:\n  Enabled: false\n" + String.join("\n", configLines) + "\n");
        Map<String, Object> yaml;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            yaml = new Yaml().load(in);
        }
        plugin = new MuteEssentials();
        server.getPluginManager().add(plugin, new PluginDescriptionFile(yaml), dataFolder, null, getClass().getClassLoader());
        server.start();
        server.settle(40);
    }

    /** Runs one console or "@" line, lets the tasks it starts finish, and returns what it printed. */
    List<String> run(String line) {
        // mark is overwritten by every run, so since and saw always look at the output of the
        // latest run only.
        mark = server.output.size();
        server.line(line);
        server.settle(100);
        return since();
    }

    List<String> since() {
        // subList is a view of the live list; copying it while holding the list's lock gives a
        // snapshot that later appends cannot disturb.
        synchronized (server.output) {
            return List.copyOf(server.output.subList(mark, server.output.size()));
        }
    }

    /** Asserts that some printed line since the last run contains the text. */
    void saw(String text) {
        List<String> lines = since();
        assertTrue(lines.stream().anyMatch(l -> l.contains(text)), "expected '" + text + "' in " + lines);
    }

    @Override
    public void close() {
        server.stop();
    }
}
