// Stand-in for Bukkit's PluginManager: plug-ins by name, listeners and events.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {
    Plugin getPlugin(String name);

    Plugin[] getPlugins();

    boolean isPluginEnabled(String name);

    void registerEvents(Listener listener, Plugin plugin);

    void unregisterEvents(Listener listener);

    void callEvent(Event event);

    void disablePlugin(Plugin plugin);
}
