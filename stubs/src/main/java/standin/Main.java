// Stand-in server's start: `java -jar paper-standin.jar` in a server folder. Loads plugins/*.jar,
// ticks 20 times a second and runs the lines read from standard input until "stop".
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class Main {
    private Main() {
    }

    /**
     * Command-line arguments are ignored, unlike Paper's options such as --port and --nogui, and
     * the server folder is always the working directory.
     */
    public static void main(String[] args) throws Exception {
        StandinServer server = new StandinServer(new File("."), System.out);
        HostPlugins.install(server);
        server.start();
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {
            }
            lines.add("stop");
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        while (!server.isStopped()) {
            next += TimeUnit.MILLISECONDS.toNanos(50);
            for (String line; (line = lines.poll()) != null && !server.isStopped(); ) server.line(line);
            if (!server.isStopped()) server.tick(1);
            long wait = next - System.nanoTime();
            if (wait > 0) TimeUnit.NANOSECONDS.sleep(wait);
        }
        System.exit(0);
    }
}
