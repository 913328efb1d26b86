/*
 * Looks up an IP address at a fraud-check HTTP endpoint and returns a FraudCheckResult, caching
 * results per IP in a concurrent map. check looks in the cache first, then checks a circuit
 * breaker, and only then calls doCheck. doCheck sends a GET with the token header and waits at
 * most five seconds. Successful answers are cached for the configured TTL and failures for one
 * minute. Three failures in a row stop network lookups for five minutes. Failures come back as
 * results with ok false and an error string; they are not thrown.
 */
package de.pririlor.muteessentials.module.antivpn;

import de.pririlor.muteessentials.MuteEssentials;
import de.pririlor.muteessentials.json.JSONObject;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

public class NetSightClient {

    private static final long REQUEST_DEADLINE_MILLIS = 5_000L;
    private static final long NEGATIVE_CACHE_MILLIS = 60L * 1000L;
    private static final long CIRCUIT_OPEN_MILLIS = 5L * 60L * 1000L;
    private static final int FAILURE_THRESHOLD = 3;
    private static final int MAX_CACHE_ENTRIES = 10_000;

    private final MuteEssentials plugin;
    private final String apiUrl;
    private final String token;
    private final long cacheTtlMillis;
    private final HttpClient http;
    private final Map<String, Cached> cache = new ConcurrentHashMap<>();

    /**
     * Reset to zero by any successful lookup and incremented by each failed one; noteFailure uses
     * it to decide when to log and when to open the circuit.
     */
    private final AtomicInteger consecutiveFailures = new AtomicInteger();

    /**
     * Epoch milliseconds until which check skips network lookups; 0 means lookups are allowed. It
     * is volatile so a value written on one thread is seen by the others.
     */
    private volatile long circuitOpenUntil = 0L;

    public NetSightClient(MuteEssentials plugin, String apiUrl, String token, long cacheTtlMillis) {
        this.plugin = plugin;
        this.apiUrl = apiUrl;
        this.token = token;
        this.cacheTtlMillis = cacheTtlMillis;
        this.http = HttpClient.newBuilder()
                              .connectTimeout(Duration.ofSeconds(3))
                              .followRedirects(HttpClient.Redirect.NORMAL)
                              .build();
    }

    public FraudCheckResult check(String ip) {
        long now = System.currentTimeMillis();
        Cached c = cache.get(ip);
        if (c != null) {
            // Failed lookups are cached for a shorter time than successful ones
            long ttl = c.result().ok() ? cacheTtlMillis : NEGATIVE_CACHE_MILLIS;
            if (now - c.timestamp() < ttl) return c.result();
        }

        // Skip lookups while the service is considered down
        long openUntil = circuitOpenUntil;
        if (now < openUntil) {
            // This result is neither cached nor counted as a failure, so the first call after
            // openUntil passes goes to the network again.
            return new FraudCheckResult(false, 0, false, false, "circuit_open");
        }

        FraudCheckResult fresh = doCheck(ip);
        if (fresh.ok()) {
            // getAndSet returns the previous count, so the recovery message is logged only when
            // the streak had reached the threshold, for example 3 or more failures.
            int before = consecutiveFailures.getAndSet(0);
            if (before >= FAILURE_THRESHOLD) {
                plugin.getLogger().info("[AntiVPN] Lookup service is answering again, checks resumed.");
            }
        } else {
            noteFailure(fresh.error());
        }
        // Both outcomes are stored with the time taken before the lookup, so a slow request
        // shortens the entry's effective lifetime by the request's duration.
        store(ip, new Cached(now, fresh));
        return fresh;
    }

    /**
     * With FAILURE_THRESHOLD 3, failure 1 logs a warning and failure 2 logs nothing. Failure 3
     * opens the circuit for five minutes and logs. Failure 4, which can only happen once that
     * pause has ended, silently starts a new five-minute pause.
     */
    private void noteFailure(String error) {
        int failures = consecutiveFailures.incrementAndGet();
        if (failures == 1) {
            plugin.getLogger().warning("[AntiVPN] Lookup failed (" + error + "). Players are let through while this lasts.");
        } else if (failures == FAILURE_THRESHOLD) {
            circuitOpenUntil = System.currentTimeMillis() + CIRCUIT_OPEN_MILLIS;
            plugin.getLogger().warning("[AntiVPN] Lookup failed " + failures + " times in a row (" + error
                    + "). Pausing checks for 5 minutes.");
        } else if (failures > FAILURE_THRESHOLD) {
            circuitOpenUntil = System.currentTimeMillis() + CIRCUIT_OPEN_MILLIS;
        }
    }

    private void store(String ip, Cached entry) {
        // When the map is full, expired entries are purged first; if it still holds 10,000
        // entries, the whole map is dropped instead of evicting single entries.
        if (cache.size() >= MAX_CACHE_ENTRIES) {
            purgeExpired(entry.timestamp());
            if (cache.size() >= MAX_CACHE_ENTRIES) cache.clear();
        }
        cache.put(ip, entry);
    }

    /**
     * Uses the same per-outcome TTL as check, so it removes exactly the entries that check would
     * no longer return.
     */
    private void purgeExpired(long now) {
        var it = cache.entrySet().iterator();
        while (it.hasNext()) {
            Cached value = it.next().getValue();
            long ttl = value.result().ok() ? cacheTtlMillis : NEGATIVE_CACHE_MILLIS;
            if (now - value.timestamp() >= ttl) it.remove();
        }
    }

    private FraudCheckResult doCheck(String ip) {
        CompletableFuture<HttpResponse<String>> pending = null;
        try {
            HttpRequest req = HttpRequest.newBuilder()
                                         .uri(URI.create(apiUrl + "?ip=" + URLEncoder.encode(ip, StandardCharsets.UTF_8)))
                                         .header("X-MC-Token", token)
                                         .header("User-Agent", "MuteEssentials-AntiVPN/" + plugin.getDescription().getVersion())
                                         .timeout(Duration.ofMillis(REQUEST_DEADLINE_MILLIS))
                                         .GET()
                                         .build();
            pending = http.sendAsync(req, HttpResponse.BodyHandlers.ofString());
            // The wait on the future uses the same five-second deadline as the request, so a
            // response that never arrives still ends here.
            HttpResponse<String> resp = pending.get(REQUEST_DEADLINE_MILLIS, TimeUnit.MILLISECONDS);

            if (resp.statusCode() != 200) {
                return new FraudCheckResult(false, 0, false, false, "http_" + resp.statusCode());
            }

            // Missing fields fall back to 0 or false, so a 200 body without them gives an ok
            // result with no risk.
            JSONObject json = new JSONObject(resp.body());
            int risk = json.optInt("riskScore", 0);
            boolean isProxy = json.optBoolean("isProxy", false);
            boolean isHosting = json.optBoolean("isHosting", false);
            return new FraudCheckResult(true, risk, isProxy, isHosting, null);
        } catch (TimeoutException e) {
            // pending is set here, because only the get call can throw TimeoutException.
            pending.cancel(true);
            return new FraudCheckResult(false, 0, false, false, "timeout");
        } catch (InterruptedException e) {
            if (pending != null) pending.cancel(true);
            // Restores the interrupt flag that was cleared when InterruptedException was thrown,
            // so the calling thread can still see it.
            Thread.currentThread().interrupt();
            return new FraudCheckResult(false, 0, false, false, "interrupted");
        } catch (Exception e) {
            if (pending != null) pending.cancel(true);
            // An ExecutionException wraps the real failure, so the cause's simple class name
            // becomes the error string.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            return new FraudCheckResult(false, 0, false, false, cause.getClass().getSimpleName());
        }
    }

    public void clearCache() {
        cache.clear();
    }

    private record Cached(long timestamp, FraudCheckResult result) {
    }

    public record FraudCheckResult(boolean ok, int riskScore, boolean isProxy, boolean isHosting, String error) {
    }
}
