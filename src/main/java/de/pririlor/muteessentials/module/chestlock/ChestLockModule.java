/*
 * Ties the chest-lock feature to the module lifecycle. Enabling opens and initializes the
 * database, builds the listener over it, binds one command object to five commands, then registers
 * the listener. Disabling unregisters the listener, unbinds the commands and closes the database,
 * so both getters return null before enable and after disable.
 */
package de.pririlor.muteessentials.module.chestlock;

import de.pririlor.muteessentials.MuteEssentials;

import org.bukkit.event.HandlerList;

public class ChestLockModule extends de.pririlor.muteessentials.module.Module {

    private ChestLockDatabase database;
    private ChestLockListener listener;

    public ChestLockModule(MuteEssentials plugin) {
        super(plugin, "ChestLock");
    }

    @Override
    public void onEnable() {
        database = new ChestLockDatabase(plugin, getDataFolder());
        database.init();

        listener = new ChestLockListener(plugin, database);

        ChestLockCommand command = new ChestLockCommand(plugin, database, listener);
        for (String c : new String[] { "lock", "unlock", "trust", "untrust", "lockinfo" }) {
            // Commands absent from the plugin's command table are skipped instead of failing.
            if (plugin.getCommand(c) != null) {
                plugin.getCommand(c).setExecutor(command);
                plugin.getCommand(c).setTabCompleter(command);
            }
        }

        plugin.registerEvent(listener);
    }

    @Override
    public void onDisable() {
        if (listener != null) {
            HandlerList.unregisterAll(listener);
            listener = null;
        }
        for (String c : new String[] { "lock", "unlock", "trust", "untrust", "lockinfo" }) {
            if (plugin.getCommand(c) != null) {
                plugin.getCommand(c).setExecutor(null);
                plugin.getCommand(c).setTabCompleter(null);
            }
        }
        // Closed only after the listener is unregistered, so no event handler queries a closed
        // database.
        if (database != null) {
            database.close();
            database = null;
        }
    }

    public ChestLockDatabase getDatabase() {
        return database;
    }

    public ChestLockListener getListener() {
        return listener;
    }
}
