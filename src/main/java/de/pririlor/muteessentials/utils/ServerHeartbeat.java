/*
 * Runs a repeating async Bukkit task that reports the plugin version and online player count to a
 * remote endpoint. Each call to start schedules another timer. Each beat reads the base URL again,
 * so a URL set later starts the reports without a restart. Because the task is already off the
 * main thread, the request is sent synchronously and any failure is logged only at FINE.
 */
package de.pririlor.muteessentials.utils;

import de.pririlor.muteessentials.MuteEssentials;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.bukkit.Bukkit;

/**
 * Every 15 minutes (first one 5 seconds after start), off the main thread,
 * {@code POST <Update.Url>/heartbeat} with the form body {@code version=<plugin version>&online=<players online>}.
 * Nothing is sent while {@code Update.Url} is empty.
 */
public class ServerHeartbeat {

    /**
     * 15 minutes × 60 seconds × 20 ticks per second = 18000 ticks.
     */
    private static final long PERIOD_TICKS = 15L * 60L * 20L;

    private final MuteEssentials plugin;
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .build();

    public ServerHeartbeat(MuteEssentials plugin) {
        this.plugin = plugin;
    }

    public void start() {
        // A delay of 100 ticks is 5 seconds at 20 ticks per second.
        Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::beat, 100L, PERIOD_TICKS);
    }

    private void beat() {
        String url = AutoUpdater.baseUrl(plugin);
        if (url.isEmpty()) return;
        String version = plugin.getDescription().getVersion();
        // Only the version needs URL-encoding; the player count is a plain integer.
        String body = "version=" + URLEncoder.encode(version, StandardCharsets.UTF_8)
                + "&online=" + Bukkit.getOnlinePlayers().size();
        try {
            HttpRequest req = HttpRequest.newBuilder(URI.create(url + "/heartbeat"))
                    .timeout(Duration.ofSeconds(10))
                    .header("User-Agent", "MuteEssentials/" + version)
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(body))
                    .build();
            // Blocks the async worker for at most the 10 second request timeout. The body is
            // discarded and the status is not checked.
            http.send(req, HttpResponse.BodyHandlers.discarding());
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the code running this task can still see it.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            // FINE is below the logger's default INFO level, so failed beats are normally silent,
            // and they also stay below the SEVERE threshold of ErrorReporter.
            plugin.getLogger().fine("Heartbeat not sent: " + e);
        }
    }
}
