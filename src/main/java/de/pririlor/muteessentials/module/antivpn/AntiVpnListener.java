/*
 * Runs on the asynchronous pre-login event and passes the joining address to NetSightClient. If
 * the lookup succeeds and matches a configured rule, the login is refused. The refusal is logged
 * and the player gets a kick message from the messages file. A login that is already refused, or a
 * failed lookup, leaves the event as it was.
 */
package de.pririlor.muteessentials.module.antivpn;

import de.pririlor.muteessentials.MuteEssentials;

import java.net.InetAddress;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;

/**
 * Checks a joining player's address before login. The event runs off the main thread, so the
 * blocking lookup can run there. A failed lookup lets the player in.
 *
 * Settings under Modules.AntiVPN: BlockProxy, BlockHosting, and RiskThreshold (a risk score at or
 * above it is refused; 0 turns the score check off).
 */
public class AntiVpnListener implements Listener {

    private final MuteEssentials plugin;
    private final NetSightClient client;
    private final ConfigurationSection cfg;

    public AntiVpnListener(MuteEssentials plugin, NetSightClient client, ConfigurationSection cfg) {
        this.plugin = plugin;
        this.client = client;
        this.cfg = cfg;
    }

    @EventHandler
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        // A login already refused (ban, whitelist) needs no lookup.
        if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) return;
        InetAddress address = event.getAddress();
        // A blocking network call, which is acceptable only because this event is not on the main
        // thread.
        NetSightClient.FraudCheckResult result = client.check(address.getHostAddress());
        // A lookup that is not ok returns without a decision, so the player is let in.
        if (!result.ok()) return;

        String reason = null;
        // For example, with a threshold of 75, a score of 75 is refused and 74 passes. A value of
        // 0 or less skips the score check.
        int threshold = cfg.getInt("RiskThreshold", 0);
        // The first matching rule decides, so an address that is both proxy and hosting is logged
        // as "proxy". Proxy blocking defaults to on and hosting blocking to off.
        if (result.isProxy() && cfg.getBoolean("BlockProxy", true)) {
            reason = "proxy";
        } else if (result.isHosting() && cfg.getBoolean("BlockHosting", false)) {
            reason = "hosting";
        } else if (threshold > 0 && result.riskScore() >= threshold) {
            reason = "risk score " + result.riskScore();
        }
        if (reason == null) return;

        plugin.getLogger().info("[AntiVPN] Refused " + event.getName() + " from "
                + address.getHostAddress() + " (" + reason + ").");
        // %DISCORD% is replaced with General.DiscordURL, or with the placeholder link when that
        // setting is missing.
        String message = plugin.getMessages().get("AntiVPN.KickMessage")
                .replace("%DISCORD%", plugin.getConfig().getString("General.DiscordURL", "https://discord.gg/yourserver"));
        // KICK_OTHER refuses the login with the given text as the disconnect message.
        event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, message);
    }
}
