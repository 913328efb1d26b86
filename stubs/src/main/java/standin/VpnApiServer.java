// Stand-in for the AntiVPN lookup API (Modules.AntiVPN.ApiUrl): answers riskScore/isProxy/isHosting for ?ip= from its own address ranges.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * On 127.0.0.1, any path: {@code GET ?ip=<address>} with a non-empty {@code X-MC-Token} header
 * answers {@code {"ip":..,"riskScore":..,"isProxy":..,"isHosting":..}}. An address in a plain range
 * is a VPN (isProxy, riskScore 90), one in a {@code hosting:} range a hosting address (isHosting,
 * riskScore 60), any other 0/false. No token: 401; no or bad ip: 400.
 * Start: {@code java -cp paper-standin.jar standin.VpnApiServer <port> [[hosting:]cidr ...]}
 * (port 0 = any free port; without ranges {@link #DEFAULT_RANGES}).
 */
public final class VpnApiServer extends LoopbackHttp {
    public static final List<String> DEFAULT_RANGES = List.of("10.66.0.0/16", "203.0.113.0/24", "hosting:198.51.100.0/24");

    private final List<String> ranges;
    private final List<String> lookups = Collections.synchronizedList(new ArrayList<>());

    private VpnApiServer(int port, List<String> ranges) throws IOException {
        super(port);
        this.ranges = ranges;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.out.println("Usage: standin.VpnApiServer <port> [[hosting:]cidr ...]");
            return;
        }
        List<String> ranges = args.length > 1 ? Arrays.asList(args).subList(1, args.length) : DEFAULT_RANGES;
        VpnApiServer server = start(Integer.parseInt(args[0]), ranges);
        System.out.println("[VpnApiServer] listening on http://127.0.0.1:" + server.port() + " ranges " + ranges);
    }

    public static VpnApiServer start(int port, List<String> ranges) throws IOException {
        for (String range : ranges) inRange(InetAddress.getLoopbackAddress(), range); // fails early on a bad range
        VpnApiServer server = new VpnApiServer(port, List.copyOf(ranges));
        server.serve();
        return server;
    }

    /** The addresses looked up, oldest first. */
    public List<String> lookups() {
        return lookups;
    }

    @Override
    protected void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String token = ex.getRequestHeaders().getFirst("X-MC-Token");
            if (token == null || token.isEmpty()) {
                send(ex, 401, "{\"error\":\"missing token\"}");
                return;
            }
            String ip = null;
            String query = ex.getRequestURI().getRawQuery();
            if (query != null) for (String pair : query.split("&")) {
                if (pair.startsWith("ip=")) ip = URLDecoder.decode(pair.substring(3), StandardCharsets.UTF_8);
            }
            InetAddress address = literal(ip);
            if (address == null) {
                send(ex, 400, "{\"error\":\"bad ip\"}");
                return;
            }
            lookups.add(ip);
            boolean proxy = false;
            boolean hosting = false;
            for (String range : ranges) {
                if (!inRange(address, range)) continue;
                if (range.startsWith("hosting:")) hosting = true;
                else proxy = true;
            }
            int risk = proxy ? 90 : hosting ? 60 : 0;
            String json = "{\"ip\":\"" + address.getHostAddress() + "\",\"riskScore\":" + risk
                    + ",\"isProxy\":" + proxy + ",\"isHosting\":" + hosting + "}";
            System.out.println("[VpnApiServer] " + json);
            send(ex, 200, json);
        }
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json");
        send(ex, status, json.getBytes(StandardCharsets.UTF_8));
    }

    /** An IPv4/IPv6 literal, parsed without any name lookup; null if it is none. */
    private static InetAddress literal(String ip) {
        if (ip == null || !(ip.matches("[0-9.]+") || (ip.contains(":") && ip.matches("[0-9a-fA-F:.]+")))) return null;
        try {
            return InetAddress.getByName(ip);
        } catch (IOException e) {
            return null;
        }
    }

    private static boolean inRange(InetAddress address, String range) {
        String cidr = range.startsWith("hosting:") ? range.substring("hosting:".length()) : range;
        int slash = cidr.indexOf('/');
        InetAddress net = literal(slash < 0 ? cidr : cidr.substring(0, slash));
        if (net == null) throw new IllegalArgumentException("Not a CIDR range: " + range);
        byte[] a = address.getAddress();
        byte[] n = net.getAddress();
        int bits = slash < 0 ? n.length * 8 : Integer.parseInt(cidr.substring(slash + 1));
        if (a.length != n.length) return false;
        for (int i = 0; i < bits; i++) {
            int mask = 0x80 >> (i % 8);
            if ((a[i / 8] & mask) != (n[i / 8] & mask)) return false;
        }
        return true;
    }
}
