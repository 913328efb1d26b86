// Stand-in for Bukkit's Player: a player who is on the server.
package org.bukkit.entity;

import java.net.InetSocketAddress;

import net.kyori.adventure.text.Component;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.Statistic;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Scoreboard;

public interface Player extends HumanEntity, OfflinePlayer, CommandSender {
    String getDisplayName();

    void setDisplayName(String name);

    void setPlayerListName(String name);

    InetSocketAddress getAddress();

    String getLocale();

    void kickPlayer(String message);

    void chat(String message);

    void kick(Component message);

    void sendActionBar(String message);

    void setPlayerListHeaderFooter(String header, String footer);

    int getPing();

    int getProtocolVersion();

    String getClientBrandName();

    boolean getAllowFlight();

    void setAllowFlight(boolean flight);

    boolean isFlying();

    void setFlying(boolean value);

    void setFlySpeed(float value);

    void setWalkSpeed(float value);

    int getStatistic(Statistic statistic);

    int getStatistic(Statistic statistic, Material material);

    void hidePlayer(Plugin plugin, Player player);

    void showPlayer(Plugin plugin, Player player);

    boolean canSee(Player player);

    Scoreboard getScoreboard();

    void setScoreboard(Scoreboard scoreboard);

    void playSound(Location location, Sound sound, float volume, float pitch);

    void playSound(Entity entity, Sound sound, float volume, float pitch);

    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra);

    Spigot spigot();

    /** Spigot's extra player methods; the server's player overrides them. */
    class Spigot {
        public void sendMessage(BaseComponent... components) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }
}
