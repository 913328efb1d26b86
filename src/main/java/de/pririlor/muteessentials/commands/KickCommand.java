/*
 * Kicks one online player with either a configured template reason or free text, and reports the
 * kick to the sender. onCommand runs a fixed chain: permission, argument count, online lookup with
 * visibility, rank comparison, choice of reason, kick, reply. Nothing is stored, so a kicked
 * player can rejoin at once.
 */
package de.pririlor.muteessentials.commands;

import de.pririlor.muteessentials.MuteEssentials;
import de.pririlor.muteessentials.utils.MessageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Handles /kick <player> <template | reason...>. Templates are read from KickSystem.Templates.
 */
public class KickCommand implements CommandExecutor, TabCompleter {

    private final MuteEssentials plugin;

    public KickCommand(MuteEssentials plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        FileConfiguration config = plugin.getConfig();
        MessageManager messages = plugin.getMessages();
        Player viewer = sender instanceof Player p ? p : null;

        if (!sender.hasPermission(config.getString("KickSystem.Permission", "muteessentials.kick"))) {
            sender.sendMessage(messages.getWithPrefix("General.NoPermission", viewer));
            return true;
        }

        // At least a name and one reason word are required.
        if (args.length < 2) {
            sender.sendMessage(messages.getWithPrefix("KickSystem.Usage", viewer));
            return true;
        }

        // Only online players can be kicked. A vanished player the sender may not see counts as
        // not found.
        Player target = plugin.resolvePlayer(args[0]);
        if (target == null || (viewer != null && !plugin.maySee(viewer, target))) {
            sender.sendMessage(messages.getWithPrefix("General.PlayerNotFound", viewer));
            return true;
        }

        // Rang-Hierarchie: same rule as /mute and /warn; equal priority is refused too.
        if (viewer != null && plugin.getPrefixManager().getModerationPriority(target)
                >= plugin.getPrefixManager().getModerationPriority(viewer)) {
            // The refusal reuses BanSystem's message key, so /ban and /kick show the same text.
            sender.sendMessage(messages.getWithPrefix("BanSystem.CannotTargetHigherRank", viewer));
            return true;
        }

        // A template applies only with exactly two arguments, as in /mute. Otherwise everything
        // after the name is the reason.
        String reason;
        // Example: /kick X spam with a KickSystem.Templates.spam section uses that template's
        // reason; /kick X spam bots uses "spam bots" as typed; a single unknown word is itself the
        // reason.
        if (args.length == 2 && config.isSet("KickSystem.Templates." + args[1])) {
            reason = config.getString("KickSystem.Templates." + args[1] + ".reason", args[1]);
        } else {
            reason = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        }

        String kickerName = sender.getName();
        String shownName = target.getName();
        // The kick text is built in the target's language, the reply below in the sender's.
        String kickMessage = messages.get("KickSystem.KickMessage", target)
                .replace("%REASON%", reason)
                .replace("%KICKER%", kickerName)
                .replace("%DISCORD%", config.getString("General.DiscordURL", "https://discord.gg/yourserver"));
        target.kick(Component.text(kickMessage));

        // The reply shows the account name from getName, not the nameFor form used elsewhere.
        sender.sendMessage(messages.getWithPrefix("KickSystem.Kicked", viewer)
                .replace("%PLAYER%", shownName)
                .replace("%REASON%", reason));
        return true;
    }

    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        List<String> completions = new ArrayList<>();
        // Template ids are offered for the second word only; free-text reasons beyond it get no
        // suggestions.
        if (args.length == 1) {
            completions.addAll(plugin.visibleNamesFor(sender));
        } else if (args.length == 2) {
            ConfigurationSection templates = plugin.getConfig().getConfigurationSection("KickSystem.Templates");
            if (templates != null) {
                completions.addAll(templates.getKeys(false));
            }
        }
        // Any argument past the second leaves the list empty, so nothing is suggested.
        String partial = args[args.length - 1].toLowerCase();
        completions.removeIf(s -> !s.toLowerCase().startsWith(partial));
        return completions;
    }
}
