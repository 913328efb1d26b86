// Stand-in for ProtocolLib's PacketContainer: a packet's type and the server's packet object.
package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.reflect.StructureModifier;
import com.comphenix.protocol.wrappers.WrappedChatComponent;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

public class PacketContainer {
    private final PacketType type;
    private final Object handle;

    public PacketContainer(PacketType type, Object handle) {
        this.type = type;
        this.handle = handle;
    }

    public PacketType getType() {
        return type;
    }

    public Object getHandle() {
        return handle;
    }

    /** The packet's chat component fields (the server keeps a component as its JSON tree). */
    public StructureModifier<WrappedChatComponent> getChatComponents() {
        return new StructureModifier<>(handle, JsonElement.class,
                v -> WrappedChatComponent.fromJson(v.toString()), c -> JsonParser.parseString(c.getJson()));
    }
}
