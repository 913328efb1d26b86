/*
 * Creates the block-log database and passes it to both the listener and the /bl command, then
 * registers them. onDisable unregisters both first and closes the database last.
 */
package de.pririlor.muteessentials.module.blocklog;

import de.pririlor.muteessentials.MuteEssentials;
import de.pririlor.muteessentials.module.Module;

import org.bukkit.event.HandlerList;

/**
 * Wires the block-log database, listener and the /bl command together.
 */
public class BlockLogModule extends Module {

    private BlockLogDatabase database;
    private BlockLogListener listener;
    private BlockLogCommand command;

    public BlockLogModule(MuteEssentials plugin) {
        super(plugin, "BlockLog");
    }

    @Override
    public void onEnable() {
        database = new BlockLogDatabase(plugin, getDataFolder());
        // The database is initialised here, before the listener and command that receive it are
        // built.
        database.init();

        listener = new BlockLogListener(plugin, database);
        command = new BlockLogCommand(plugin, database);
        // registerCmd honours Commands.bl.enabled and its aliases (and the older Commands.blocklog).
        plugin.registerCmd("bl", command, command);

        // The command is a listener too: inspect mode runs through its own event handlers.
        plugin.registerEvent(listener, command);
    }

    @Override
    public void onDisable() {
        if (listener != null) {
            HandlerList.unregisterAll(listener);
            listener = null;
        }
        if (command != null) {
            HandlerList.unregisterAll(command);
            command = null;
        }
        // Removing the executor and tab completer keeps /bl from reaching a command whose database
        // is about to close.
        if (plugin.getCommand("bl") != null) {
            plugin.getCommand("bl").setExecutor(null);
            plugin.getCommand("bl").setTabCompleter(null);
        }
        if (database != null) {
            // Drains the write queue before the connection closes.
            database.close();
            database = null;
        }
    }
}
