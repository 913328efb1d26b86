/*
 * Reads the Modules.AntiVPN config section, builds a lookup client and an event listener from it,
 * and registers the listener with the plugin. On disable it unregisters the listener and empties
 * the client's cache. If the section or the Token is missing, the method sets enabled to false and
 * returns before creating anything, so getClient returns null.
 */
package de.pririlor.muteessentials.module.antivpn;

import de.pririlor.muteessentials.MuteEssentials;
import de.pririlor.muteessentials.module.Module;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.event.HandlerList;

public class AntiVpnModule extends Module {

    private NetSightClient client;
    private AntiVpnListener listener;

    public AntiVpnModule(MuteEssentials plugin) {
        super(plugin, "AntiVPN");
    }

    @Override
    public void onEnable() {
        ConfigurationSection cfg = plugin.getConfig().getConfigurationSection("Modules.AntiVPN");
        if (cfg == null) {
            plugin.getLogger().warning("[AntiVPN] No config section. Module will not run.");
            this.enabled = false;
            return;
        }

        String apiUrl = cfg.getString("ApiUrl", "https://netsight.network/api/fraud-check");
        String token = cfg.getString("Token", "");
        if (token.isEmpty()) {
            plugin.getLogger().warning("[AntiVPN] No Token set. Module disabled until Token is configured.");
            this.enabled = false;
            return;
        }
        // CacheTtlMinutes is converted to milliseconds, so the default 60 gives 60 * 60 * 1000 =
        // 3,600,000.
        long cacheTtlMillis = cfg.getLong("CacheTtlMinutes", 60) * 60L * 1000L;

        this.client = new NetSightClient(plugin, apiUrl, token, cacheTtlMillis);
        this.listener = new AntiVpnListener(plugin, client, cfg);
        plugin.registerEvent(listener);
    }

    @Override
    public void onDisable() {
        // These null checks cover an onEnable that returned early before either object was
        // created.
        if (listener != null) {
            HandlerList.unregisterAll(listener);
            listener = null;
        }
        if (client != null) {
            client.clearCache();
            client = null;
        }
    }

    public NetSightClient getClient() {
        return client;
    }
}
