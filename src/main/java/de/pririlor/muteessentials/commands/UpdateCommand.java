/*
 * Runs the update command: a sender with the update permission is told a check has started, then
 * work alternates between threads. The blocking check and the download run asynchronously, and
 * each result is reported back on the main thread. A found update is installed right away with no
 * further confirmation, and the sender learns whether it succeeded.
 */
package de.pririlor.muteessentials.commands;

import de.pririlor.muteessentials.MuteEssentials;
import de.pririlor.muteessentials.utils.AutoUpdater;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class UpdateCommand implements CommandExecutor {

    private final MuteEssentials plugin;
    private final AutoUpdater autoUpdater;

    public UpdateCommand(MuteEssentials plugin, AutoUpdater autoUpdater) {
        this.plugin = plugin;
        this.autoUpdater = autoUpdater;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning true even on denial stops Bukkit from also printing the command's usage text.
        if (!sender.hasPermission("muteessentials.update")) {
            sender.sendMessage(plugin.getMessages().getWithPrefix("General.NoPermission"));
            return true;
        }

        sender.sendMessage(plugin.getMessages().getWithPrefix("UpdateSystem.CheckingUpdates"));
        // The check starts off the main thread; the task scheduled from here still runs on the main
        // thread.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // Blocking, so the result is read only once the check has finished.
            autoUpdater.checkNow();

            Bukkit.getScheduler().runTask(plugin, () -> {
                // This runs on the main thread, after checkNow has returned.
                if (!autoUpdater.isUpdateAvailable()) {
                    sender.sendMessage(plugin.getMessages().getWithPrefix("UpdateSystem.NoUpdate"));
                    return;
                }

                // The found version replaces the %VERSION% placeholder in the configured message.
                sender.sendMessage(plugin.getMessages().getWithPrefix("UpdateSystem.UpdateFound")
                        .replace("%VERSION%", autoUpdater.getLatestVersion()));

                // Only reached when an update exists; the download and install leave the main
                // thread again.
                Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                    boolean ok = autoUpdater.downloadAndInstall();
                    // The outcome is captured in ok so the main-thread task can choose which
                    // message to send.
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        if (ok) {
                            sender.sendMessage(plugin.getMessages().getWithPrefix("UpdateSystem.UpdateInstalled"));
                        } else {
                            sender.sendMessage(plugin.getMessages().getWithPrefix("UpdateSystem.UpdateFailed"));
                        }
                    });
                });
            });
        });

        // Returns before any scheduled task runs, so the results reach the sender later.
        return true;
    }
}
