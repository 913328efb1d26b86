// Stand-in for Bukkit's RegisteredServiceProvider: one service registration.
package org.bukkit.plugin;

public record RegisteredServiceProvider<T>(Class<T> getService, T getProvider, Plugin getPlugin,
                                           ServicePriority getPriority) {
}
