// Stand-in for Bukkit's Player: a player who is on the server.
package org.bukkit.entity;

import java.net.InetSocketAddress;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public interface Player extends HumanEntity, OfflinePlayer, CommandSender {
    String getDisplayName();

    void setDisplayName(String name);

    String getPlayerListName();

    void setPlayerListName(String name);

    InetSocketAddress getAddress();

    String getLocale();

    void kickPlayer(String message);

    boolean performCommand(String commandLine);

    void chat(String message);
}
