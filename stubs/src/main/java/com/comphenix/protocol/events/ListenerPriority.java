// Stand-in for ProtocolLib's ListenerPriority: packet listeners run from the lowest to the highest.
package com.comphenix.protocol.events;

public enum ListenerPriority {
    NORMAL, HIGHEST
}
