/*
 * Normalises a typed label by lowercasing it with Locale.ROOT, stripping the plugin namespace and
 * then mapping a configured alias to its command key. The config is looked up through the plugin
 * manager on every call, so a reloaded config is followed without any state held here.
 */
package de.pririlor.muteessentials.utils;

import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.Plugin;

/**
 * Turns a typed command label into the name of the command it stands for, so that executors
 * serving several commands can switch on it.
 */
public final class Labels {

    private Labels() {}

    /**
     * "muteessentials:TpaHere" gives "tpahere"; an alias from {@code Commands.<name>.aliases} in
     * config.yml gives that command's name.
     */
    public static String plain(String label) {
        String name = label.toLowerCase(Locale.ROOT);
        if (name.startsWith("muteessentials:")) name = name.substring("muteessentials:".length());
        // When the plugin is not loaded this is null, and the lowercased, unprefixed name is
        // returned unchanged.
        Plugin plugin = Bukkit.getPluginManager().getPlugin("MuteEssentials");
        ConfigurationSection commands = plugin == null ? null : plugin.getConfig().getConfigurationSection("Commands");
        // Bukkit gives no alias the name of an existing command, so a command's own name stays.
        if (commands == null || commands.contains(name)) return name;
        // A linear scan over every command's alias list, where the first match wins. An alias
        // listed under two commands resolves to whichever key getKeys returns first.
        for (String command : commands.getKeys(false)) {
            for (String alias : commands.getStringList(command + ".aliases")) {
                // The key is lowercased so callers can compare it against lowercase command names.
                if (alias.equalsIgnoreCase(name)) return command.toLowerCase(Locale.ROOT);
            }
        }
        // A label that is neither a command key nor a known alias comes back as the stripped,
        // lowercased text.
        return name;
    }
}
