/*
 * Switches the game mode of the sender or of another online player. The first argument is either
 * the mode name or its number from 0 to 3. onCommand first requires the base gamemode permission.
 * One argument changes the sender's own mode and needs a player sender, while two arguments name a
 * target and also need the 'other' permission. Each mode branch compares the current mode first
 * and reports 'already' instead of setting it again. onTabComplete offers mode names for the first
 * argument and player names for the second.
 */
package de.pririlor.muteessentials.commands;

import de.pririlor.muteessentials.MuteEssentials;
import de.pririlor.muteessentials.utils.MessageManager;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GamemodeCommand implements CommandExecutor, TabCompleter {

    private final MuteEssentials plugin;

    public GamemodeCommand(MuteEssentials plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        FileConfiguration config = plugin.getConfig();
        MessageManager messages = plugin.getMessages();
        // The base permission is checked before the argument count, so a sender without it gets
        // NoPermission even for malformed input.
        if (sender.hasPermission(config.getString("Gamemode.Permission", "muteessentials.gm.use"))) {
            // One argument means the sender changes their own mode, which is why a console sender
            // is rejected below.
            if (args.length == 1) {
                if (sender instanceof Player) {
                    // Lowercasing makes 'Creative' and 'CREATIVE' match. Numeric aliases map 0 to
                    // survival, 1 to creative, 2 to adventure and 3 to spectator, and anything
                    // else, such as '4', falls to CommandError.
                    switch (args[0].toLowerCase()) {
                        case "0":
                        case "survival":
                            // The mode is set only when it differs, so a player already in
                            // survival gets AlreadyGamemode and no Gamemode0 message.
                            if (((Player) sender).getGameMode() != GameMode.SURVIVAL) {
                                ((Player) sender).setGameMode(GameMode.SURVIVAL);
                                sender.sendMessage(messages.getWithPrefix("Gamemode.Gamemode0"));
                            } else {
                                sender.sendMessage(messages.getWithPrefix("Gamemode.AlreadyGamemode"));
                            }
                            break;
                        case "1":
                        case "creative":
                            if (((Player) sender).getGameMode() != GameMode.CREATIVE) {
                                ((Player) sender).setGameMode(GameMode.CREATIVE);
                                sender.sendMessage(messages.getWithPrefix("Gamemode.Gamemode1"));
                            } else {
                                sender.sendMessage(messages.getWithPrefix("Gamemode.AlreadyGamemode"));
                            }
                            break;
                        case "2":
                        case "adventure":
                            if (((Player) sender).getGameMode() != GameMode.ADVENTURE) {
                                ((Player) sender).setGameMode(GameMode.ADVENTURE);
                                sender.sendMessage(messages.getWithPrefix("Gamemode.Gamemode2"));
                            } else {
                                sender.sendMessage(messages.getWithPrefix("Gamemode.AlreadyGamemode"));
                            }
                            break;
                        case "3":
                        case "spectator":
                            if (((Player) sender).getGameMode() != GameMode.SPECTATOR) {
                                ((Player) sender).setGameMode(GameMode.SPECTATOR);
                                sender.sendMessage(messages.getWithPrefix("Gamemode.Gamemode3"));
                            } else {
                                sender.sendMessage(messages.getWithPrefix("Gamemode.AlreadyGamemode"));
                            }
                            break;
                        // An unknown mode name ends here and leaves the sender's mode unchanged.
                        default:
                            sender.sendMessage(messages.getWithPrefix("Gamemode.CommandError"));
                    }
                } else {
                    // A console can only change another player's mode, through the two-argument
                    // form.
                    sender.sendMessage(messages.getWithPrefix("Gamemode.ConsoleNoPlayer"));
                }
            } else if (args.length == 2) {
                // Changing someone else's mode needs the node from Gamemode.PermissionOther on top
                // of the base permission checked above.
                if (sender.hasPermission(config.getString("Gamemode.PermissionOther", "muteessentials.gm.other"))) {
                    Player targetPlayer = Bukkit.getPlayer(args[1]);
                    // The target lookup aborts before the mode is parsed. An unknown or offline
                    // player is therefore reported even when the mode argument is also invalid.
                    if (targetPlayer == null || !targetPlayer.isOnline()) {
                        sender.sendMessage(messages.getWithPrefix("Gamemode.PlayerNotFound"));
                        return true;
                    }
                    switch (args[0].toLowerCase()) {
                        case "0":
                        case "survival":
                            // In the target branches an unchanged mode returns early with
                            // TargetAlreadyGamemode, with %PLAYER% replaced by the target's name.
                            if (targetPlayer.getGameMode() == GameMode.SURVIVAL) {
                                sender.sendMessage(messages.getWithPrefix("Gamemode.TargetAlreadyGamemode").replace("%PLAYER%", targetPlayer.getName()));
                                return true;
                            } else {
                                targetPlayer.setGameMode(GameMode.SURVIVAL);
                                sender.sendMessage(messages.getWithPrefix("Gamemode.TargetGamemode0").replace("%PLAYER%", targetPlayer.getName()));
                            }
                            break;
                        case "1":
                        case "creative":
                            if (targetPlayer.getGameMode() == GameMode.CREATIVE) {
                                sender.sendMessage(messages.getWithPrefix("Gamemode.TargetAlreadyGamemode").replace("%PLAYER%", targetPlayer.getName()));
                                return true;
                            } else {
                                targetPlayer.setGameMode(GameMode.CREATIVE);
                                sender.sendMessage(messages.getWithPrefix("Gamemode.TargetGamemode1").replace("%PLAYER%", targetPlayer.getName()));
                            }
                            break;
                        case "2":
                        case "adventure":
                            if (targetPlayer.getGameMode() == GameMode.ADVENTURE) {
                                sender.sendMessage(messages.getWithPrefix("Gamemode.TargetAlreadyGamemode").replace("%PLAYER%", targetPlayer.getName()));
                                return true;
                            } else {
                                targetPlayer.setGameMode(GameMode.ADVENTURE);
                                sender.sendMessage(messages.getWithPrefix("Gamemode.TargetGamemode2").replace("%PLAYER%", targetPlayer.getName()));
                            }
                            break;
                        case "3":
                        case "spectator":
                            if (targetPlayer.getGameMode() == GameMode.SPECTATOR) {
                                sender.sendMessage(messages.getWithPrefix("Gamemode.TargetAlreadyGamemode").replace("%PLAYER%", targetPlayer.getName()));
                                return true;
                            } else {
                                targetPlayer.setGameMode(GameMode.SPECTATOR);
                                sender.sendMessage(messages.getWithPrefix("Gamemode.TargetGamemode3").replace("%PLAYER%", targetPlayer.getName()));
                            }
                            break;
                        // As in the self branch, an unrecognised mode leaves the target untouched.
                        default:
                            sender.sendMessage(messages.getWithPrefix("Gamemode.CommandError"));
                    }
                } else {
                    sender.sendMessage(messages.getWithPrefix("General.NoPermission"));
                }
            } else {
                // Zero arguments, or three or more, get the usage message.
                sender.sendMessage(messages.getWithPrefix("Gamemode.Usage"));
            }
        } else {
            sender.sendMessage(messages.getWithPrefix("General.NoPermission"));
        }
        // Returning true keeps Bukkit from printing the command's own usage text, so every outcome
        // is reported only through the plugin's messages.
        return true;
    }

    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        List<String> list = new ArrayList<>();
        // Only names are suggested for the mode; the numeric aliases are accepted but never
        // offered. Typing 's' yields survival and spectator.
        if (args.length == 1) {
            String partial = args[0].toLowerCase();
            for (String m : new String[]{"survival", "creative", "adventure", "spectator"}) {
                if (m.startsWith(partial)) list.add(m);
            }
            return list;
        }
        if (args.length == 2) {
            String partial = args[1].toLowerCase();
            // Names come from plugin.visibleNamesFor(sender) and are matched by case-insensitive
            // prefix against the second argument.
            for (String name : plugin.visibleNamesFor(sender)) {
                if (name.toLowerCase().startsWith(partial)) list.add(name);
            }
            return list;
        }
        // Returning null for later arguments lets Bukkit fall back to its default completion.
        return null;
    }
}
