/*
 * Runs the plugin's main command and picks a branch by its first argument: reload, testerror or
 * update, while anything else shows an info panel. Reload re-reads the config and then the
 * message, prefix and scoreboard parts, before refreshing every online player's tab name. Update
 * work runs in an async task, and its result is reported back through a second task scheduled on
 * the main thread. Each branch checks its own permission first, and console senders are handled by
 * passing a null player to message lookups.
 */
package de.pririlor.muteessentials.commands;

import de.pririlor.muteessentials.MuteEssentials;
import de.pririlor.muteessentials.utils.AutoUpdater;

import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class ReloadCommand implements CommandExecutor {
    private final MuteEssentials plugin;

    public ReloadCommand(MuteEssentials plugin) {
        this.plugin = plugin;
    }

    /** Konfigurierbare Permission für /mues update. */
    private String updatePermission() {
        // The permission is read from the config on every call, so a reload changes it without a
        // restart.
        return plugin.getConfig().getString("Update.Permission", "muteessentials.update");
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // Any arguments after reload are ignored.
        if (args.length >= 1 && args[0].equalsIgnoreCase("reload")) {
            if (!sender.hasPermission("muteessentials.reload")) {
                sender.sendMessage(plugin.getMessages().getWithPrefix("General.NoPermission",
                        sender instanceof Player pp ? pp : null));
                return true;
            }

            // The config is reloaded first so that PrefixSystem.Enabled, read below, comes from
            // the new file. The other parts are reloaded after it.
            plugin.reloadConfig();
            plugin.getMessages().reload();
            plugin.getPrefixManager().reload();
            // The scoreboard manager may be null, so it is refreshed only when present.
            if (plugin.getScoreboardManager() != null) plugin.getScoreboardManager().refresh();

            boolean usePrefix = plugin.getConfig().getBoolean("PrefixSystem.Enabled", true);
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (usePrefix) {
                    plugin.getLoginListener().updatePlayerTabName(p);
                } else {
                    // With prefixes off, names are reset to the bare player name so old prefixes
                    // don't stay in the tab list.
                    p.setPlayerListName(p.getName());
                }
            }

            // Erfolgsmeldung mit aktuell geladener Sprache
            sender.sendMessage(plugin.getMessages().getWithPrefix("Reload.Success",
                    sender instanceof Player pp ? pp : null).replace("%LANG%", plugin.getMessages().getLanguage()));
            return true;

            // /mues testerror — protokolliert einen Testfehler im Log.
        } else if (args.length >= 1 && args[0].equalsIgnoreCase("testerror")) {
            // Shares the reload permission. It writes a SEVERE log entry with a stack trace and
            // changes nothing else.
            if (!sender.hasPermission("muteessentials.reload")) {
                sender.sendMessage(plugin.getMessages().getWithPrefix("General.NoPermission",
                        sender instanceof Player pp ? pp : null));
                return true;
            }
            plugin.getLogger().log(Level.SEVERE,
                    "Test error triggered by " + sender.getName(),
                    new RuntimeException("Test error from /mues testerror"));
            sender.sendMessage(plugin.getMessages().getWithPrefix("UpdateSystem.TestErrorLogged",
                    sender instanceof Player pp ? pp : null));
            return true;

            // /mues update [download] — prüfen bzw. herunterladen + installieren (Update-Permission).
        } else if (args.length >= 1 && args[0].equalsIgnoreCase("update")) {
            if (!sender.hasPermission(updatePermission())) {
                sender.sendMessage(plugin.getMessages().getWithPrefix("General.NoPermission",
                        sender instanceof Player pp ? pp : null));
                return true;
            }
            // Captured as final for the lambdas below; it is null for the console.
            final Player p = (sender instanceof Player pp) ? pp : null;
            final AutoUpdater updater = plugin.getAutoUpdater();

            // Unterkommando "download": asynchron laden + installieren.
            if (args.length >= 2 && args[1].equalsIgnoreCase("download")) {
                sender.sendMessage(plugin.getMessages().getWithPrefix("UpdateSystem.Downloading", p));
                // The download runs off the main thread. The result message is sent from a
                // follow-up task on the main thread, because Bukkit's API is meant to be used from
                // there.
                Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                    boolean ok = updater.downloadAndInstall();
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        if (ok) {
                            sender.sendMessage(plugin.getMessages().getWithPrefix("UpdateSystem.Installed", p));
                        } else {
                            sender.sendMessage(plugin.getMessages().getWithPrefix("UpdateSystem.DownloadFailed", p));
                        }
                    });
                });
                return true;
            }

            // Standard /mues update: nur nach Updates suchen + melden (nichts installieren).
            sender.sendMessage(plugin.getMessages().getWithPrefix("UpdateSystem.Checking", p));
            // checkNow runs off the main thread, and getLatestVersion is read in the follow-up
            // task, only after checkNow has returned.
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                boolean has = updater.checkNow();
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (has) {
                        sender.sendMessage(plugin.getMessages().getWithPrefix("UpdateSystem.UpdateAvailable", p)
                                .replace("%VERSION%", updater.getLatestVersion())
                                .replace("%CURRENT%", plugin.getDescription().getVersion()));
                        sender.sendMessage(plugin.getMessages().getWithPrefix("UpdateSystem.HowToInstall", p));
                    } else {
                        sender.sendMessage(plugin.getMessages().getWithPrefix("UpdateSystem.NoUpdate", p));
                    }
                });
            });
            return true;
        }

        // Plugin-Info-Panel anzeigen (keine Argumente oder anderes Kommando)
        final String version = plugin.getDescription().getVersion();

        // Aktuelle Sprache und Support-Link
        String currentLanguage = plugin.getMessages().getLanguage();
        // A fixed value for %SUPPORT%, not taken from the config.
        String supportLink = "https://discord.gg/example-invite";

        // Panel-Zeilen aus PluginInfo.Panel, mit Platzhaltern
        for (String line : plugin.getMessages().get("PluginInfo.Panel",
                sender instanceof Player pp ? pp : null).split("\n")) {
            sender.sendMessage(line
                    .replace("%VERSION%", version)
                    .replace("%LANGUAGE%", currentLanguage)
                    .replace("%COMMANDS%", String.valueOf(plugin.getDescription().getCommands().size()))
                    .replace("%SUPPORT%", supportLink)
                    .replace("&", "§"));
        }

        // Reload-Zeile nur anzeigen, wenn der Spieler reloaden darf
        if (sender.hasPermission("muteessentials.reload")) {
            // Extra lines appear only for senders who could use them, and the footer is always
            // sent last.
            sender.sendMessage(plugin.getMessages().get("PluginInfo.ReloadLine",
                    sender instanceof Player pp ? pp : null).replace("&", "§"));
        }
        // Update-Hinweis nur anzeigen, wenn der Spieler updaten darf (/mues update [download])
        if (sender.hasPermission(updatePermission())) {
            for (String line : plugin.getMessages().get("PluginInfo.UpdateLines",
                    sender instanceof Player pp ? pp : null).split("\n")) {
                sender.sendMessage(line.replace("&", "§"));
            }
        }

        sender.sendMessage(plugin.getMessages().get("PluginInfo.Footer",
                sender instanceof Player pp ? pp : null).replace("&", "§"));
        return true;
    }
}
