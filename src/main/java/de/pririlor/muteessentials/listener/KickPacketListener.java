package de.pririlor.muteessentials.listener;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.wrappers.WrappedChatComponent;

import de.pririlor.muteessentials.MuteEssentials;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;

/**
 * Uses ProtocolLib to intercept LOGIN_DISCONNECT packets (sent during the Login phase,
 * before a player is fully connected) and replace version-mismatch and throttle messages
 * with our custom messages as legacy text.
 */
public class KickPacketListener {

    private final MuteEssentials plugin;

    // Pattern to dynamically extract version strings like "1.21" or "1.21.4"
    private static final Pattern VERSION_PATTERN =
            Pattern.compile("\\d+\\.\\d+(?:\\.\\d+)?");

    public KickPacketListener(MuteEssentials plugin) {
        this.plugin = plugin;
    }

    public void register() {
        // HIGHEST priority makes this rewrite run after lower-priority ProtocolLib listeners.
        ProtocolLibrary.getProtocolManager().addPacketListener(
                new PacketAdapter(plugin,
                        ListenerPriority.HIGHEST,
                        PacketType.Login.Server.DISCONNECT) {

                    @Override
                    public void onPacketSending(PacketEvent event) {
                        // Read per packet, so toggling the setting needs no re-registration.
                        if (!KickPacketListener.this.plugin.getConfig().getBoolean("CustomKickMessages.Enabled", true)) return;

                        try {
                            // The packet contains a JSON chat component — we read and replace it
                            WrappedChatComponent component = event.getPacket()
                                    .getChatComponents()
                                    .read(0);

                            // Matching runs on the raw JSON, so both translation keys and plain
                            // English text can be found.
                            String json = component.getJson();
                            String lower = json.toLowerCase();
                            String discord = KickPacketListener.this.plugin.getConfig().getString("General.DiscordURL", "");

                            // Only apply custom kick messages for version-related and throttle disconnects.
                            // All other kick reasons (banned, kicked, etc.) are left untouched.
                            if (!isVersionKick(lower)) return;

                            if (lower.contains("outdated client")
                                    || lower.contains("multiplayer.disconnect.outdated_client")) {
                                // Client version is not shown in this message
                                String serverVersion = extractVersion(json,
                                        Bukkit.getMinecraftVersion());

                                String msg = KickPacketListener.this.plugin.getMessages().get("KickMessages.OutdatedClient")
                                        .replace("%CLIENT_VERSION%", "")
                                        .replace("%SERVER_VERSION%", serverVersion)
                                        .replace("%DISCORD%", discord);

                                // The messages-file text is sent as legacy §-coded text in place
                                // of the original component.
                                event.getPacket().getChatComponents().write(0,
                                        WrappedChatComponent.fromLegacyText(msg));

                            } else if (lower.contains("outdated server")
                                    || lower.contains("multiplayer.disconnect.outdated_server")
                                    || lower.contains("multiplayer.disconnect.incompatible")) {
                                // The message names only the server's version, so the client's
                                // is shown as "?"
                                String msg = KickPacketListener.this.plugin.getMessages().get("KickMessages.OutdatedServer")
                                        .replace("%CLIENT_VERSION%", "?")
                                        .replace("%SERVER_VERSION%", Bukkit.getMinecraftVersion())
                                        .replace("%DISCORD%", discord);

                                event.getPacket().getChatComponents().write(0,
                                        WrappedChatComponent.fromLegacyText(msg));

                            } else if (lower.contains("connection throttled")) {
                                String msg = KickPacketListener.this.plugin.getMessages().get("KickMessages.Throttled")
                                        .replace("%DISCORD%", discord);

                                event.getPacket().getChatComponents().write(0,
                                        WrappedChatComponent.fromLegacyText(msg));
                            }

                        } catch (Throwable ignored) {
                            // If replacing fails, we leave the original message as-is
                        }
                    }
                });
    }

    /** Returns true for version-mismatch and throttle disconnect messages. */
    private boolean isVersionKick(String lowerJson) {
        return lowerJson.contains("multiplayer.disconnect.outdated_client")
                || lowerJson.contains("multiplayer.disconnect.outdated_server")
                || lowerJson.contains("multiplayer.disconnect.incompatible")
                || lowerJson.contains("outdated client")
                || lowerJson.contains("outdated server")
                || lowerJson.contains("connection throttled");
    }

    /** Extracts the first version-like string from the text, or returns the fallback. */
    private String extractVersion(String text, String fallback) {
        Matcher m = VERSION_PATTERN.matcher(text);
        return m.find() ? m.group() : fallback;
    }
}
