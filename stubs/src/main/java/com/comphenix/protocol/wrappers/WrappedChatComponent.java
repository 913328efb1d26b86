// Stand-in for ProtocolLib's WrappedChatComponent: a chat component as JSON text.
package com.comphenix.protocol.wrappers;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class WrappedChatComponent {
    private final String json;

    private WrappedChatComponent(String json) {
        this.json = json;
    }

    public static WrappedChatComponent fromJson(String json) {
        return new WrappedChatComponent(JsonParser.parseString(json).toString());
    }

    /** A text component; the legacy §-codes stay in its text, which a client shows the same way. */
    public static WrappedChatComponent fromLegacyText(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("text", text);
        return new WrappedChatComponent(o.toString());
    }

    public String getJson() {
        return json;
    }
}
