// Stand-in for Bukkit's Messenger: the plug-ins' registrations for plugin channels.
package org.bukkit.plugin.messaging;

import org.bukkit.plugin.Plugin;

public interface Messenger {
    void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener);

}
