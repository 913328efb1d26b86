/*
 * A java.util.logging Handler that turns each SEVERE or higher record into a plain-text HTTP
 * report. It does nothing until install() adds it to the plugin's logger. From then on, publish
 * builds the body from the formatted message plus the printed stack trace and posts it through one
 * shared HttpClient without waiting for the answer. The base URL is read again through
 * AutoUpdater.baseUrl for every record, so a changed setting takes effect without reinstalling the
 * handler. flush and close are empty because nothing is buffered.
 */
package de.pririlor.muteessentials.utils;

import de.pririlor.muteessentials.MuteEssentials;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

/**
 * Sends every SEVERE entry of the plugin's logger to {@code POST <Update.Url>/error}: the
 * message and, if present, the stack trace as plain text. Nothing is sent while
 * {@code Update.Url} is empty.
 */
public class ErrorReporter extends Handler {

    private final MuteEssentials plugin;
    /**
     * One client is reused for every report. Its 5 second connect timeout is separate from the 10
     * second timeout set on each request.
     */
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .build();

    public ErrorReporter(MuteEssentials plugin) {
        this.plugin = plugin;
    }

    /** Hooks this reporter into the plugin's logger. */
    public void install() {
        plugin.getLogger().addHandler(this);
    }

    @Override
    public void publish(LogRecord record) {
        // Comparing the int values also lets through custom levels above SEVERE. WARNING (900) and
        // lower return here, against SEVERE's 1000.
        if (record.getLevel().intValue() < Level.SEVERE.intValue()) return;
        String url = AutoUpdater.baseUrl(plugin);
        if (url.isEmpty()) return;

        // formatMessage fills in the record's parameters but adds no timestamp or level line,
        // unlike format.
        StringBuilder text = new StringBuilder(new SimpleFormatter().formatMessage(record));
        if (record.getThrown() != null) {
            StringWriter trace = new StringWriter();
            record.getThrown().printStackTrace(new PrintWriter(trace));
            // The stack trace starts on its own line below the message.
            text.append('\n').append(trace);
        }
        try {
            // URI.create throws IllegalArgumentException for a malformed base URL. The catch below
            // turns that into a warning, so publish never throws it back into the logger.
            HttpRequest req = HttpRequest.newBuilder(URI.create(url + "/error"))
                    .timeout(Duration.ofSeconds(10))
                    .header("User-Agent", "MuteEssentials/" + plugin.getDescription().getVersion())
                    .header("Content-Type", "text/plain; charset=utf-8")
                    .POST(HttpRequest.BodyPublishers.ofString(text.toString(), StandardCharsets.UTF_8))
                    .build();
            // Sent off the logging thread; a failure is logged as a warning, which is not reported again.
            http.sendAsync(req, HttpResponse.BodyHandlers.discarding()).whenComplete((resp, error) -> {
                // The response status is ignored; only a transport failure is logged.
                if (error != null) plugin.getLogger().warning("Could not send the error report: " + error);
            });
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Could not send the error report: " + e.getMessage());
        }
    }

    /**
     * Reports go out as soon as they are published, so flush and close have nothing to finish.
     */
    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}
