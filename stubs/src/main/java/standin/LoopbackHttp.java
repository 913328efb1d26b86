// Stand-in servers' common part for their small HTTP stand-ins: an HttpServer on 127.0.0.1 only.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public abstract class LoopbackHttp {
    private final HttpServer http;

    /** Binds 127.0.0.1:port (0 = any free port); {@link #serve()} starts answering. */
    protected LoopbackHttp(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    }

    /** Starts answering every path through {@link #handle}, once the subclass is set up. */
    protected final void serve() {
        http.createContext("/", this::handle);
        http.start();
    }

    protected abstract void handle(HttpExchange ex) throws IOException;

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** A reply; no body when {@code body} is null. */
    protected static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
