/*
 * Handles two player commands that share one instance: /report files a complaint about another
 * online player, and /reports lets staff list open complaints or close one by number. Reports are
 * written into the plugin's data file under Reports.<id>, with Reports.nextId holding the next
 * free number, and each change is saved right away. Filing is rate-limited per reporter through an
 * in-memory map of last report times, so cooldowns reset when the server restarts. Both onCommand
 * and onTabComplete strip the alias through Labels.plain before matching it, so this one executor
 * serves both names.
 */
package de.pririlor.muteessentials.commands;

import de.pririlor.muteessentials.MuteEssentials;
import de.pririlor.muteessentials.utils.Labels;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlayerReportCommand implements CommandExecutor, TabCompleter {

    private final MuteEssentials plugin;
    /**
     * Maps a reporter's UUID to the wall-clock millisecond of their last accepted report. It is a
     * concurrent map; an entry is overwritten on each new report and removed only when the report
     * is rejected for its target.
     */
    private final Map<UUID, Long> reportCooldowns = new ConcurrentHashMap<>();

    public PlayerReportCommand(MuteEssentials plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        // The alias is normalised before comparison. Any other alias falls through and still
        // returns true, so Bukkit never prints the command's usage text.
        alias = Labels.plain(alias);
        if (alias.equalsIgnoreCase("report")) {
            return handleReport(sender, args);
        } else if (alias.equalsIgnoreCase("reports")) {
            return handleReports(sender, args);
        }
        return true;
    }

    // /report [Spieler] [Grund...]
    private boolean handleReport(CommandSender sender, String[] args) {
        // Only players can report, because the reporter's name and UUID are stored with each
        // report.
        if (!(sender instanceof Player p)) {
            sender.sendMessage(plugin.getMessages().getWithPrefix("General.OnlyPlayers"));
            return true;
        }
        // A target and at least one word of reason are required, so /report Alex alone shows the
        // usage.
        if (args.length < 2) {
            sender.sendMessage(plugin.getMessages().getWithPrefix("ReportSystem.Usage", p));
            return true;
        }

        // Cooldown-Check (Sekunden; 0 = aus)
        long cooldownSeconds = plugin.getConfig().getLong("ReportSystem.CooldownSeconds", 60);
        // A cooldown of 0 or less turns the check off, and so does the bypass permission.
        // Otherwise the time is stamped before the target is validated, and the removals below
        // undo that stamp.
        if (cooldownSeconds > 0 && !p.hasPermission("muteessentials.report.bypasscooldown")) {
            long now = System.currentTimeMillis();
            Long last = reportCooldowns.get(p.getUniqueId());
            if (last != null && (now - last) < cooldownSeconds * 1000L) {
                // Remaining seconds are rounded up. With a 60-second cooldown and 59,500 ms
                // elapsed, (60000 - 59500 + 999) / 1000 = 1, so the player never sees 0.
                long remaining = (cooldownSeconds * 1000L - (now - last) + 999) / 1000;
                sender.sendMessage(plugin.getMessages().getWithPrefix("ReportSystem.Cooldown", p)
                        .replace("%SECONDS%", String.valueOf(remaining)));
                return true;
            }
            reportCooldowns.put(p.getUniqueId(), now);
        }

        // A null result from resolvePlayer is treated as an unknown player.
        Player target = plugin.resolvePlayer(args[0]);

        // A report that names no valid target lifts the cooldown it has just stamped.
        if (target == null) {
            reportCooldowns.remove(p.getUniqueId());
            sender.sendMessage(plugin.getMessages().getWithPrefix("General.PlayerNotFound", p));
            return true;
        }
        if (target.equals(p)) {
            reportCooldowns.remove(p.getUniqueId());
            sender.sendMessage(plugin.getMessages().getWithPrefix("General.CannotTargetSelf", p));
            return true;
        }

        // Every argument after the target is joined with single spaces, so the reason keeps its
        // words but not the original spacing.
        StringBuilder reason = new StringBuilder();
        for (int i = 1; i < args.length; i++) {
            if (i > 1) reason.append(" ");
            reason.append(args[i]);
        }
        String reasonText = reason.toString();

        FileConfiguration data = plugin.getDataManager().getData();
        // Ids come from a counter in the same file, starting at 1 when none exists. The first
        // report lands at Reports.1 and leaves nextId at 2.
        int id = data.getInt("Reports.nextId", 1);
        String path = "Reports." + id;

        // The timestamp is stored as preformatted text in the server's default time zone, so it is
        // shown as-is and never parsed back.
        String timestamp = new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date());
        data.set(path + ".reporter", p.getName());
        data.set(path + ".reporterUuid", p.getUniqueId().toString());
        data.set(path + ".target", target.getName());
        data.set(path + ".targetUuid", target.getUniqueId().toString());
        data.set(path + ".reason", reasonText);
        data.set(path + ".timestamp", timestamp);
        data.set(path + ".closed", false); // Report standardmäßig offen

        // The counter is advanced before the single save, so the id and its entry are persisted
        // together. Ids are never handed out twice, even after a report is closed.
        data.set("Reports.nextId", id + 1);
        plugin.getDataManager().save();

        p.sendMessage(plugin.getMessages().getWithPrefix("ReportSystem.Sent", p)
                .replace("%PLAYER%", target.getName())
                .replace("%ID%", String.valueOf(id)));

        // Staff benachrichtigen
        for (Player admin : Bukkit.getOnlinePlayers()) {
            // Every online player holding the see permission is notified, including the reporter
            // if they hold it. Each message is resolved with that staff member as the viewer.
            if (admin.hasPermission("muteessentials.reports.see")) {
                admin.sendMessage(plugin.getMessages().getWithPrefix("ReportSystem.StaffNotify", admin)
                        .replace("%REPORTER%", p.getName())
                        .replace("%TARGET%", target.getName())
                        .replace("%REASON%", reasonText)
                        .replace("%ID%", String.valueOf(id)));
            }
        }
        return true;
    }

    // /reports
    // /reports close [ID]
    private boolean handleReports(CommandSender sender, String[] args) {
        // Console senders have no player, so messages are looked up with a null viewer.
        Player viewer = (sender instanceof Player p) ? p : null;

        if (!sender.hasPermission("muteessentials.reports.see")) {
            sender.sendMessage(plugin.getMessages().getWithPrefix("General.NoPermission", viewer));
            return true;
        }
        // close needs an id as its second argument; /reports close on its own falls through to the
        // listing.
        if (args.length >= 2 && args[0].equalsIgnoreCase("close")) {
            return handleClose(sender, args[1]);
        }
        FileConfiguration data = plugin.getDataManager().getData();
        ConfigurationSection reportsSec = data.getConfigurationSection("Reports");
        if (reportsSec == null) {
            sender.sendMessage(plugin.getMessages().getWithPrefix("ReportSystem.NoReports", viewer));
            return true;
        }
        List<String> entries = new ArrayList<>();
        // Only direct children of Reports are read. nextId sits among them and is skipped, and
        // entries come out in the section's own order rather than sorted by id.
        for (String key : reportsSec.getKeys(false)) {
            if (key.equals("nextId")) continue;
            if (data.getBoolean("Reports." + key + ".closed", false)) continue; // geschlossene auslassen
            String r = data.getString("Reports." + key + ".reporter", "?");
            String t = data.getString("Reports." + key + ".target", "?");
            String reason = data.getString("Reports." + key + ".reason", "?");
            String time = data.getString("Reports." + key + ".timestamp", "?");
            // Entries are built without the prefix, with '?' for any missing field. Only open
            // reports are collected, so the header count covers open ones only.
            entries.add(plugin.getMessages().get("ReportList.Entry", viewer)
                    .replace("%ID%", key)
                    .replace("%REPORTER%", r)
                    .replace("%TARGET%", t)
                    .replace("%REASON%", reason)
                    .replace("%TIME%", time));
        }
        // When every report is closed, the sender gets the same message as for an empty file.
        if (entries.isEmpty()) {
            sender.sendMessage(plugin.getMessages().getWithPrefix("ReportSystem.NoReports", viewer));
            return true;
        }

        // Kopf und Einträge ohne Prefix einzeln senden.
        sender.sendMessage(plugin.getMessages().get("ReportSystem.ListHeader", viewer)
                .replace("%COUNT%", String.valueOf(entries.size())));
        for (String e : entries) {
            sender.sendMessage(e);
        }
        return true;
    }

    // /reports close [ID] — schließt einen Report (bleibt in der Datenbank).
    private boolean handleClose(CommandSender sender, String idStr) {
        Player viewer = (sender instanceof Player p) ? p : null;
        FileConfiguration data = plugin.getDataManager().getData();
        String path = "Reports." + idStr;
        // A report counts as existing only if its reporter field is set. This also rejects ids
        // such as nextId or text that names no entry. Closing an already closed report just sets
        // the flag again.
        if (!data.isSet(path + ".reporter")) {
            sender.sendMessage(plugin.getMessages().getWithPrefix("ReportSystem.NotFound", viewer));
            return true;
        }
        // The entry is kept and only flagged, so it drops out of /reports but its id stays taken.
        data.set(path + ".closed", true);
        plugin.getDataManager().save();
        sender.sendMessage(plugin.getMessages().getWithPrefix("ReportSystem.Closed", viewer)
                .replace("%ID%", idStr));
        return true;
    }

    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        List<String> out = new ArrayList<>();
        alias = Labels.plain(alias);
        if (alias.equalsIgnoreCase("report")) {
            if (args.length == 1) {
                out.addAll(plugin.visibleNamesFor(sender)); // Vanisher für Nicht-Seher verborgen
            }
        } else if (alias.equalsIgnoreCase("reports")) {
            if (args.length == 1) {
                out.add("close");
            }
        }
        // Suggestions are filtered by the last argument typed, ignoring case. For positions with
        // no suggestions the list stays empty.
        String prefix = args[args.length - 1].toLowerCase();
        out.removeIf(s -> !s.toLowerCase().startsWith(prefix));
        return out;
    }
}
