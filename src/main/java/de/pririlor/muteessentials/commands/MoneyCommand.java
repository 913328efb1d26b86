/*
 * Handles the economy commands: onCommand strips the label with Labels.plain and dispatches on its
 * lowercase form to handlers for checking a balance, paying another player, listing the top ten
 * and the admin set/give/take commands. Each handler checks permission, argument count and amount,
 * then hands balance reads, writes and currency formatting to plugin.getEconomy(). Targets named
 * for balance checks and eco are looked up with plugin.resolveOfflinePlayerAsync, so their work
 * and replies happen in the callback, which may run after onCommand has already returned true.
 * Amounts pass through roundCents before reaching the economy. onTabComplete suggests eco
 * subcommands and visible player names.
 */
package de.pririlor.muteessentials.commands;

import de.pririlor.muteessentials.MuteEssentials;
import de.pririlor.muteessentials.utils.Labels;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Geldsystem: /balance, /pay, /baltop, /eco.
 */
public class MoneyCommand implements CommandExecutor, TabCompleter {

    /**
     * Gives every handler access to messages, config, economy, storage and player lookup.
     */
    private final MuteEssentials plugin;

    public MoneyCommand(MuteEssentials plugin) {
        this.plugin = plugin;
    }

    // =====================================================
    // Router
    // =====================================================

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // Aliases are matched only after Labels.plain normalizes the label.
        label = Labels.plain(label);
        switch (label.toLowerCase()) {
            case "money", "balance", "bal" -> { return handleMoney(sender, args); }
            case "pay" -> { return handlePay(sender, args); }
            case "baltop" -> { return handleBaltop(sender); }
            case "eco" -> { return handleEco(sender, args); }
        }
        // Labels with no case still return true, so Bukkit prints no usage text for them.
        return true;
    }

    // =====================================================
    // /balance [Spieler]
    // =====================================================

    private boolean handleMoney(CommandSender sender, String[] args) {
        // Any argument means looking up someone else, which needs the money.other permission.
        if (args.length >= 1) {
            if (!sender.hasPermission("muteessentials.money.other")) {
                sender.sendMessage(plugin.getMessages().getWithPrefix("General.NoPermission", sender instanceof Player p ? p : null));
                return true;
            }
            // The reply comes from the callback, so this branch returns true before the lookup
            // finishes.
            plugin.resolveOfflinePlayerAsync(args[0], target -> {
                // A name that has never joined and is not online counts as not found, so no
                // balance is shown for unknown names.
                if (!target.hasPlayedBefore() && !target.isOnline()) {
                    sender.sendMessage(plugin.getMessages().getWithPrefix("General.PlayerNotFound", sender instanceof Player p ? p : null));
                    return;
                }
                double bal = getBalance(target.getUniqueId().toString());
                // When the resolved player has no stored name, the name as typed is shown instead.
                sender.sendMessage(plugin.getMessages()
                        .getWithPrefix("Money.BalanceOther", sender instanceof Player p ? p : null)
                        .replace("%PLAYER%", target.getName() != null ? target.getName() : args[0])
                        .replace("%AMOUNT%", format(bal)));
            });
            return true;
        }

        // Without an argument only a player can ask, since the sender's own UUID is needed; the
        // console gets OnlyPlayers.
        if (sender instanceof Player player) {
            double bal = getBalance(player.getUniqueId().toString());
            sender.sendMessage(plugin.getMessages()
                    .getWithPrefix("Money.Balance", sender instanceof Player p ? p : null)
                    .replace("%AMOUNT%", format(bal)));
            return true;
        }

        sender.sendMessage(plugin.getMessages().getWithPrefix("General.OnlyPlayers", sender instanceof Player p ? p : null));
        return true;
    }

    // =====================================================
    // /pay <Spieler> <Betrag>
    // =====================================================

    private boolean handlePay(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getMessages().getWithPrefix("General.OnlyPlayers", sender instanceof Player p ? p : null));
            return true;
        }

        if (!player.hasPermission("muteessentials.pay")) {
            player.sendMessage(plugin.getMessages().getWithPrefix("General.NoPermission", player));
            return true;
        }

        if (args.length < 2) {
            sender.sendMessage(plugin.getMessages().getWithPrefix("Money.PayUsage", player));
            return true;
        }

        // The target must resolve to a Player now; a null result is reported as not found.
        Player target = plugin.resolvePlayer(args[0]);
        if (target == null) {
            sender.sendMessage(plugin.getMessages().getWithPrefix("General.PlayerNotFound", sender instanceof Player p ? p : null));
            return true;
        }
        // Paying yourself is refused before any amount is parsed.
        if (target.equals(player)) {
            sender.sendMessage(plugin.getMessages().getWithPrefix("General.CannotTargetSelf", sender instanceof Player p ? p : null));
            return true;
        }

        double amount = parseAmount(args[1]);
        // parseAmount turns non-numbers and infinities into NaN, and amounts that round to zero
        // cents or less are rejected here, so transfer only gets positive finite amounts.
        if (Double.isNaN(amount) || roundCents(amount) <= 0) {
            sender.sendMessage(plugin.getMessages().getWithPrefix("Money.InvalidAmount", player));
            return true;
        }
        // The cap comes from Economy.MaxPayAmount, defaulting to 1,000,000,000, and is compared
        // against the unrounded amount.
        double maxPay = plugin.getConfig().getDouble("Economy.MaxPayAmount", 1_000_000_000.0);
        if (amount > maxPay) {
            sender.sendMessage(plugin.getMessages().getWithPrefix("Money.InvalidAmount", player));
            return true;
        }

        // For example, 12.3456 is stored and moved as 12.35.
        amount = roundCents(amount);
        // Any false result from transfer is reported as NotEnough, whatever the cause.
        boolean ok = plugin.getEconomy().transfer(player.getUniqueId(), target.getUniqueId(), amount,
                player.getName(), target.getName());
        if (!ok) {
            sender.sendMessage(plugin.getMessages().getWithPrefix("Money.NotEnough", player));
            return true;
        }

        // The payer is told first, then the receiver; nameFor picks each name as seen by the
        // player reading it.
        sender.sendMessage(plugin.getMessages()
                .getWithPrefix("Money.Sent", sender instanceof Player p ? p : null)
                .replace("%AMOUNT%", format(amount))
                .replace("%PLAYER%", plugin.nameFor(sender, target)));

        target.sendMessage(plugin.getMessages()
                .getWithPrefix("Money.Received", target)
                .replace("%AMOUNT%", format(amount))
                .replace("%PLAYER%", plugin.nameFor(target, player)));
        return true;
    }

    // =====================================================
    // /baltop
    // =====================================================

    private boolean handleBaltop(CommandSender sender) {
        // Asks for at most ten entries; the header and entries use get rather than getWithPrefix,
        // so only NoData carries the prefix.
        List<de.pririlor.muteessentials.storage.StorageManager.BaltopEntry> top =
                plugin.getEconomy().top(10);
        if (top.isEmpty()) {
            sender.sendMessage(plugin.getMessages().getWithPrefix("Money.NoData", sender instanceof Player p ? p : null));
            return true;
        }

        sender.sendMessage(plugin.getMessages().get("Money.TopHeader", sender instanceof Player p ? p : null));
        // Positions follow the list order from top(10), starting at 1.
        int i = 1;
        for (de.pririlor.muteessentials.storage.StorageManager.BaltopEntry entry : top) {
            sender.sendMessage(plugin.getMessages()
                    .get("Money.TopEntry", sender instanceof Player p ? p : null)
                    .replace("%POS%", String.valueOf(i))
                    .replace("%PLAYER%", entry.name())
                    .replace("%AMOUNT%", format(entry.balance())));
            i++;
        }
        return true;
    }

    // =====================================================
    // /eco set|give|take <Spieler> <Betrag>
    // =====================================================

    private boolean handleEco(CommandSender sender, String[] args) {
        // One permission covers set, give and take.
        if (!sender.hasPermission("muteessentials.eco")) {
            sender.sendMessage(plugin.getMessages().getWithPrefix("General.NoPermission", sender instanceof Player p ? p : null));
            return true;
        }

        // Needs subcommand, player and amount; the subcommand itself is only checked in applyEco,
        // after the lookup.
        if (args.length < 3) {
            sender.sendMessage(plugin.getMessages().getWithPrefix("Money.EcoUsage", sender instanceof Player p ? p : null));
            return true;
        }

        double parsed = parseAmount(args[2]);
        // Unlike pay, zero is allowed here (for example to set a balance to 0); negative amounts
        // are refused.
        if (Double.isNaN(parsed) || parsed < 0 || Double.isInfinite(parsed)) {
            sender.sendMessage(plugin.getMessages().getWithPrefix("Money.InvalidAmount", sender instanceof Player p ? p : null));
            return true;
        }
        double amount = roundCents(parsed);

        // An unknown subcommand still triggers the lookup and only then shows EcoUsage.
        plugin.resolveOfflinePlayerAsync(args[1], target -> applyEco(sender, args, target, amount));
        return true;
    }

    private void applyEco(CommandSender sender, String[] args, OfflinePlayer target, double amount) {
        // Unlike the balance check, a player who has never joined is still accepted if storage
        // already holds a balance for the UUID.
        if (!target.hasPlayedBefore() && !target.isOnline()
                && plugin.getStorage().getBalance(target.getUniqueId()) == null) {
            sender.sendMessage(plugin.getMessages().getWithPrefix("General.PlayerNotFound", sender instanceof Player p ? p : null));
            return;
        }

        String uuid = target.getUniqueId().toString();
        // Falls back to the UUID string when no name is known, because the target may have been
        // found only through storage.
        String shown = target.getName() != null ? target.getName() : uuid;
        switch (args[0].toLowerCase()) {
            case "set" -> {
                if (!setBalance(uuid, amount)) {
                    sender.sendMessage(plugin.getMessages().getWithPrefix("Money.Failed", sender instanceof Player p ? p : null));
                    return;
                }
                // The name is saved only when known, so set never writes a null name.
                if (target.getName() != null) {
                    saveName(uuid, target.getName());
                }
                sender.sendMessage(plugin.getMessages().getWithPrefix("Money.EcoSet", sender instanceof Player p ? p : null)
                        .replace("%PLAYER%", shown).replace("%AMOUNT%", format(amount)));
            }
            case "give" -> {
                // The name may be null here; deposit receives it as is.
                if (!plugin.getEconomy().deposit(target.getUniqueId(), amount, target.getName())) {
                    sender.sendMessage(plugin.getMessages().getWithPrefix("Money.Failed", sender instanceof Player p ? p : null));
                    return;
                }
                sender.sendMessage(plugin.getMessages().getWithPrefix("Money.EcoGive", sender instanceof Player p ? p : null)
                        .replace("%PLAYER%", shown).replace("%AMOUNT%", format(amount)));
            }
            case "take" -> {
                // Liefert den abgezogenen Betrag, negativ bei Fehlschlag.
                double taken = plugin.getEconomy().take(target.getUniqueId(), amount, target.getName());
                if (taken < 0) {
                    sender.sendMessage(plugin.getMessages().getWithPrefix("Money.Failed", sender instanceof Player p ? p : null));
                    return;
                }
                // The message shows the amount the economy reports as taken, not the amount
                // requested.
                sender.sendMessage(plugin.getMessages().getWithPrefix("Money.EcoTake", sender instanceof Player p ? p : null)
                        .replace("%PLAYER%", shown).replace("%AMOUNT%", format(taken)));
            }
            default -> sender.sendMessage(plugin.getMessages().getWithPrefix("Money.EcoUsage", sender instanceof Player p ? p : null));
        }
    }

    // =====================================================
    // Daten-Helfer
    // =====================================================

    public double getBalance(String uuid) {
        // Callers pass UUID.toString() output; UUID.fromString throws IllegalArgumentException on
        // a malformed string.
        return plugin.getEconomy().getBalance(UUID.fromString(uuid));
    }

    private boolean setBalance(String uuid, double amount) {
        // Rounds again so any caller's amount is stored with at most two decimals.
        return plugin.getEconomy().setBalance(UUID.fromString(uuid), roundCents(amount));
    }

    /**
     * Half-up rounding to two decimals via Math.round; for example 0.004 becomes 0.0, which is why
     * pay rejects it as zero.
     */
    private static double roundCents(double amount) {
        return Math.round(amount * 100.0) / 100.0;
    }

    /** Ungueltige oder unendliche Werte werden zu NaN. */
    private static double parseAmount(String s) {
        try {
            // Double.parseDouble accepts Java syntax such as "1e3" (1000.0) and "NaN"; "Infinity"
            // is turned into NaN so callers need only one NaN check.
            double d = Double.parseDouble(s);
            return Double.isInfinite(d) ? Double.NaN : d;
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    private void saveName(String uuid, String name) {
        // Stores the display name that baltop entries later show.
        plugin.getEconomy().setName(UUID.fromString(uuid), name);
    }

    private String format(double amount) {
        // All money text uses the economy's formatting, so currency display lives in one place.
        return plugin.getEconomy().format(amount);
    }

    // =====================================================
    // Tab-Vervollstaendigung
    // =====================================================

    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // Normalized the same way as in onCommand so aliases complete alike.
        label = Labels.plain(label);
        List<String> out = new ArrayList<>();

        if (label.equalsIgnoreCase("eco")) {
            if (args.length == 1) {
                // Subcommands are matched by case-insensitive prefix, e.g. "g" gives only "give".
                for (String s : new String[]{"set", "give", "take"}) {
                    if (s.startsWith(args[0].toLowerCase())) out.add(s);
                }
                return out;
            }
            if (args.length == 2) {
                String partial = args[1].toLowerCase();
                for (String name : plugin.visibleNamesFor(sender)) {
                    if (name.toLowerCase().startsWith(partial)) out.add(name);
                }
                return out;
            }
            // From the third argument on, an empty list is returned instead of null, so Bukkit
            // does not fall back to its default player-name suggestions.
            return out;
        }

        // For every other label only the first argument is completed, and both branches filter
        // visible names by prefix in the same way.
        if (args.length == 1) {
            String partial = args[0].toLowerCase();
            if (label.equalsIgnoreCase("pay")) {
                // Nur sichtbare Spieler vorschlagen.
                for (String name : plugin.visibleNamesFor(sender)) {
                    if (name.toLowerCase().startsWith(partial)) out.add(name);
                }
            } else {
                for (String name : plugin.visibleNamesFor(sender)) {
                    if (name.toLowerCase().startsWith(partial)) out.add(name);
                }
            }
        }
        return out;
    }
}
