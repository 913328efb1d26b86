// Stand-in server's core "@" verbs: players joining, leaving, typing, chatting, and their rights.
package standin;

import java.util.Arrays;

public final class CoreActions {
    private CoreActions() {
    }

    static String rest(String[] args, int from) {
        return String.join(" ", Arrays.copyOfRange(args, Math.min(from, args.length), args.length));
    }

    /**
     * These console verbs act on players directly, which a Paper console cannot do: simulated
     * players join and quit, type commands or chat, and the server ticks on demand.
     */
    static void register(StandinServer s) {
        // @join <name> [ip=] [locale=] [protocol=]
        s.actions.put("join", (server, a) -> {
            String ip = "127.0.0.1";
            String locale = "en_us";
            int protocol = Packets.PROTOCOL;
            for (int i = 1; i < a.length; i++) {
                String[] kv = a[i].split("=", 2);
                switch (kv[0]) {
                    case "ip" -> ip = kv[1];
                    case "locale" -> locale = kv[1];
                    case "protocol" -> protocol = Integer.parseInt(kv[1]);
                    default -> throw new IllegalArgumentException("unknown option " + a[i]);
                }
            }
            server.join(a[0], ip, locale, protocol);
        });
        s.actions.put("quit", (server, a) -> server.quit(server.online(a[0])));
        s.actions.put("as", (server, a) -> server.typeCommand(server.online(a[0]), rest(a, 1)));
        s.actions.put("chat", (server, a) -> server.chat(server.online(a[0]), rest(a, 1)));
        s.actions.put("op", (server, a) -> {
            server.known(a[0]).setOp(true);
            server.print("Made " + a[0] + " a server operator");
        });
        s.actions.put("perm", (server, a) -> {
            boolean value = a.length < 3 || Boolean.parseBoolean(a[2]);
            server.known(a[0]).permissions.put(a[1].toLowerCase(), value);
            server.print("Set " + a[1] + "=" + value + " for " + a[0]);
        });
        s.actions.put("tick", (server, a) -> server.tick(a.length == 0 ? 1 : Integer.parseInt(a[0])));
    }
}
