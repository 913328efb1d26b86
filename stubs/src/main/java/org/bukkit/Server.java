// Stand-in for Bukkit's Server: the running server as plug-ins see it.
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    String getName();

    String getVersion();

    String getMinecraftVersion();

    Logger getLogger();

    BukkitScheduler getScheduler();

    PluginManager getPluginManager();

    ServicesManager getServicesManager();

    Messenger getMessenger();

    CommandMap getCommandMap();

    ConsoleCommandSender getConsoleSender();

    Collection<? extends Player> getOnlinePlayers();

    Player getPlayer(String name);

    Player getPlayer(UUID id);

    Player getPlayerExact(String name);

    OfflinePlayer getOfflinePlayer(String name);

    OfflinePlayer getOfflinePlayer(UUID id);

    OfflinePlayer getOfflinePlayerIfCached(String name);

    int getMaxPlayers();

    boolean getOnlineMode();

    boolean dispatchCommand(CommandSender sender, String commandLine);

    int broadcastMessage(String message);

    boolean isPrimaryThread();

    File getUpdateFolderFile();

    World getWorld(String name);

    java.util.List<World> getWorlds();

    org.bukkit.block.data.BlockData createBlockData(Material material);

    org.bukkit.block.data.BlockData createBlockData(String data);

    org.bukkit.inventory.Inventory createInventory(org.bukkit.inventory.InventoryHolder owner, int size, String title);

    org.bukkit.scoreboard.ScoreboardManager getScoreboardManager();
}
