/*
 * Lifts a ban by deleting the player's entry under BannedPlayers in the plugin's data file, where
 * entries are keyed by UUID string. The typed name is resolved by resolveOfflinePlayerAsync, so
 * onCommand returns at once and the result message is sent from the callback. Tab completion lists
 * the names stored with each ban, and only to senders who hold the ban permission.
 */
package de.pririlor.muteessentials.commands;

import de.pririlor.muteessentials.MuteEssentials;
import de.pririlor.muteessentials.utils.MessageManager;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UnbanCommand implements CommandExecutor, TabCompleter {
    private final MuteEssentials plugin;

    public UnbanCommand(MuteEssentials plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        FileConfiguration config = plugin.getConfig();
        MessageManager messages = plugin.getMessages();
        FileConfiguration data = plugin.getDataManager().getData();

        // Unbanning uses the same permission node as banning, BanSystem.Permission.
        if (!sender.hasPermission(config.getString("BanSystem.Permission", "muteessentials.ban"))) {
            sender.sendMessage(messages.getWithPrefix("General.NoPermission"));
            return true;
        }

        if (args.length != 1) {
            sender.sendMessage(messages.getWithPrefix("BanSystem.UnbanUsageStandalone"));
            return true;
        }

        plugin.resolveOfflinePlayerAsync(args[0], target -> {
            String uuid = target.getUniqueId().toString();
            // The resolved player may have no known name; the text the sender typed is shown
            // instead.
            String shownName = target.getName() != null ? target.getName() : args[0];
            // A player with no entry gets a "not banned" message and the data file is left
            // untouched.
            if (!data.isSet("BannedPlayers." + uuid)) {
                sender.sendMessage(messages.getWithPrefix("BanSystem.PlayerNotBanned").replace("%PLAYER%", shownName));
                return;
            }
            // Writes under the data manager's lock; setting the path to null removes the whole
            // entry, stored name included.
            synchronized (plugin.getDataManager().lock()) {
                data.set("BannedPlayers." + uuid, null);
            }
            // Saved after the lock is released, so the file on disk reflects the removal.
            plugin.getDataManager().save();
            sender.sendMessage(messages.getWithPrefix("BanSystem.PlayerUnbanned").replace("%PLAYER%", shownName));
        });
        return true;
    }

    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        List<String> completions = new ArrayList<>();
        FileConfiguration data = plugin.getDataManager().getData();

        if (args.length == 1) {
            if (!sender.hasPermission(plugin.getConfig().getString("BanSystem.Permission", "muteessentials.ban"))) {
                return completions;
            }
            ConfigurationSection bannedPlayers = data.getConfigurationSection("BannedPlayers");
            if (bannedPlayers != null) {
                // No prefix filtering is applied; every banned entry is offered, and one without a
                // stored name adds an empty string.
                for (String uuid : bannedPlayers.getKeys(false)) {
                    completions.add(bannedPlayers.getString(uuid + ".name", ""));
                }
            }
        }
        return completions;
    }
}
