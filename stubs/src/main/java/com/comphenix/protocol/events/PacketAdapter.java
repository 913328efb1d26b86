// Stand-in for ProtocolLib's PacketAdapter: a plug-in's listener for some outgoing packet types.
package com.comphenix.protocol.events;

import java.util.List;

import com.comphenix.protocol.PacketType;
import org.bukkit.plugin.Plugin;

public abstract class PacketAdapter {
    protected final Plugin plugin;
    private final ListenerPriority priority;
    private final List<PacketType> types;

    public PacketAdapter(Plugin plugin, ListenerPriority priority, PacketType... types) {
        this.plugin = plugin;
        this.priority = priority;
        this.types = List.of(types);
    }

    public void onPacketSending(PacketEvent event) {
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public ListenerPriority getPriority() {
        return priority;
    }

    public boolean listensTo(PacketType type) {
        return types.contains(type);
    }
}
