// Stand-in for ProtocolLib's PacketType: the packets the stand-in server passes through listeners.
package com.comphenix.protocol;

public final class PacketType {
    private final String name;

    private PacketType(String name) {
        this.name = name;
    }

    public static final class Play {
        public static final class Server {
            public static final PacketType PLAYER_INFO = new PacketType("Play.Server.PLAYER_INFO");
        }
    }

    public static final class Login {
        public static final class Server {
            public static final PacketType DISCONNECT = new PacketType("Login.Server.DISCONNECT");
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
