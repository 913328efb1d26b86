/*
 * Handles /ah. With no arguments it opens the main auction house for the sending player. With a
 * name and the admin permission, it resolves that player asynchronously and opens their listings
 * in the admin view. Tab completion offers online names only to admins. Only args[0] is read, so
 * extra arguments are ignored.
 */
package de.pririlor.muteessentials.module.auction;

import de.pririlor.muteessentials.MuteEssentials;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * /ah opens the auction house. /ah <player> opens that seller's listings in the admin view, for
 * holders of muteessentials.auction.admin.
 */
public class AuctionCommand implements CommandExecutor, TabCompleter {

    private static final String ADMIN_PERMISSION = "muteessentials.auction.admin";

    private final MuteEssentials plugin;
    private final AuctionHouse auctionHouse;

    public AuctionCommand(MuteEssentials plugin, AuctionHouse auctionHouse) {
        this.plugin = plugin;
        this.auctionHouse = auctionHouse;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // The auction GUI needs a player, so the console and command blocks get the only-players
        // message.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getMessages().getWithPrefix("General.OnlyPlayers"));
            return true;
        }
        if (args.length == 0) {
            auctionHouse.openMain(player);
            return true;
        }
        // Without the permission, any argument is refused rather than falling back to the main
        // view.
        if (!player.hasPermission(ADMIN_PERMISSION)) {
            player.sendMessage(plugin.getMessages().getWithPrefix("General.NoPermission", player));
            return true;
        }
        plugin.resolveOfflinePlayerAsync(args[0], target -> {
            // The lookup finishes later, and the sender may have logged off by then, so nothing is
            // opened.
            if (!player.isOnline()) return;
            // A name that has never joined and is not online counts as not found.
            if (!target.hasPlayedBefore() && !target.isOnline()) {
                player.sendMessage(plugin.getMessages().getWithPrefix("General.PlayerNotFound", player));
                return;
            }
            // The stored name can be null, so the name the admin typed is used as the title
            // instead.
            String targetName = target.getName() != null ? target.getName() : args[0];
            auctionHouse.getGui().openAdminListings(player, target.getUniqueId(), targetName);
        });
        return true;
    }

    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        List<String> completions = new ArrayList<>();
        // Matching ignores case, so "st" matches "Steve". For non-admins or later arguments, the
        // list stays empty rather than null, so no suggestions appear.
        if (args.length == 1 && sender.hasPermission(ADMIN_PERMISSION)) {
            String prefix = args[0].toLowerCase();
            for (Player online : Bukkit.getOnlinePlayers()) {
                if (online.getName().toLowerCase().startsWith(prefix)) completions.add(online.getName());
            }
        }
        return completions;
    }
}
