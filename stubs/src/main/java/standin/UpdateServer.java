// Stand-in for the plug-in's update server (Update.Url): serves the latest version and jar from a folder and records /error and /heartbeat posts.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * On 127.0.0.1: {@code GET /version} answers the highest version among the folder's
 * {@code MuteEssentials-<version>.jar} files as plain text, {@code GET /download} that jar;
 * {@code POST /error} and {@code POST /heartbeat} bodies are printed and kept in {@link #received()}.
 * Start: {@code java -cp paper-standin.jar standin.UpdateServer <port> <folder>} (port 0 = any free port).
 */
public final class UpdateServer extends LoopbackHttp {
    private static final Pattern JAR = Pattern.compile("MuteEssentials-(.+)\\.jar");

    private final File folder;
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());

    private UpdateServer(int port, File folder) throws IOException {
        super(port);
        this.folder = folder;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.out.println("Usage: standin.UpdateServer <port> <folder>");
            return;
        }
        UpdateServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("[UpdateServer] listening on http://127.0.0.1:" + server.port() + " serving " + args[1]);
    }

    public static UpdateServer start(int port, File folder) throws IOException {
        UpdateServer server = new UpdateServer(port, folder);
        server.serve();
        return server;
    }

    /** What arrived, as "error: <body>" or "heartbeat: <body>", oldest first. */
    public List<String> received() {
        return received;
    }

    @Override
    protected void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (method.equals("POST") && (path.endsWith("/error") || path.endsWith("/heartbeat"))) {
                String kind = path.substring(path.lastIndexOf('/') + 1);
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                received.add(kind + ": " + body);
                System.out.println("[UpdateServer] " + kind + ": " + body);
                send(ex, 204, null);
                return;
            }
            if (!method.equals("GET")) {
                send(ex, 405, null);
                return;
            }
            File latest = latest();
            if (path.endsWith("/version") && latest != null) {
                send(ex, 200, version(latest).getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith("/download") && latest != null) {
                ex.getResponseHeaders().set("Content-Type", "application/java-archive");
                send(ex, 200, Files.readAllBytes(latest.toPath()));
            } else {
                send(ex, 404, null);
            }
        }
    }

    private static String version(File jar) {
        Matcher m = JAR.matcher(jar.getName());
        return m.matches() ? m.group(1) : "";
    }

    /** The folder's MuteEssentials-<version>.jar with the highest dotted version, or null. */
    private File latest() {
        File[] jars = folder.listFiles((d, n) -> JAR.matcher(n).matches());
        File best = null;
        if (jars != null) for (File jar : jars) {
            if (best == null || compare(version(jar), version(best)) > 0) best = jar;
        }
        return best;
    }

    private static int compare(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length ? number(x[i]) : 0;
            long q = i < y.length ? number(y[i]) : 0;
            if (p != q) return Long.compare(p, q);
        }
        return 0;
    }

    private static long number(String part) {
        int end = 0;
        while (end < part.length() && end < 18 && Character.isDigit(part.charAt(end))) end++;
        return end == 0 ? 0 : Long.parseLong(part.substring(0, end));
    }
}
