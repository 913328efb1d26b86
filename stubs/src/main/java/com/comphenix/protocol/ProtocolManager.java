// Stand-in for ProtocolLib's ProtocolManager: where packet listeners are registered.
package com.comphenix.protocol;

import com.comphenix.protocol.events.PacketAdapter;

public interface ProtocolManager {
    void addPacketListener(PacketAdapter listener);
}
