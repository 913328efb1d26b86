// Stand-in for Bukkit's PlayerLoginEvent: a login that listeners may refuse with a kick text.
package org.bukkit.event.player;

import java.net.InetAddress;

import org.bukkit.entity.Player;

public class PlayerLoginEvent extends PlayerEvent {
    public enum Result { ALLOWED, KICK_FULL, KICK_BANNED, KICK_WHITELIST, KICK_OTHER }

    private final InetAddress address;
    private Result result;
    private String message;

    public PlayerLoginEvent(Player player, InetAddress address, Result result, String message) {
        super(player);
        this.address = address;
        this.result = result;
        this.message = message;
    }

    public InetAddress getAddress() {
        return address;
    }

    public Result getResult() {
        return result;
    }

    public String getKickMessage() {
        return message;
    }

    public void allow() {
        result = Result.ALLOWED;
        message = "";
    }

    public void disallow(Result result, String message) {
        this.result = result;
        this.message = message;
    }
}
