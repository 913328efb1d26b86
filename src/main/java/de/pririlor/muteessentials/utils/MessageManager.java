/*
 * Holds two message files, each layered over its bundled resource as defaults, and picks one per
 * lookup from the player's client locale or the server language. get resolves a key and turns &
 * colour codes into § codes. getWithPrefix puts General.Prefix in front, and formatDuration builds
 * phrases from the Time.* keys. reload runs once in the constructor and must be called again after
 * the config or the files change.
 */
package de.pririlor.muteessentials.utils;

import de.pririlor.muteessentials.MuteEssentials;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Message texts from messages-en.yml and messages-de.yml in the data folder, with the bundled
 * copies as defaults. The server's language comes from {@code Language} in config.yml; a player
 * gets the file of his client's language when it is one of the two.
 */
public class MessageManager {

    private final MuteEssentials plugin;
    /**
     * Loaded once per (re)load and never changed afterwards; reload swaps in new objects, so
     * reads from the async chat, login and packet threads need no lock.
     */
    private volatile YamlConfiguration english;
    private volatile YamlConfiguration german;
    private volatile String language;

    public MessageManager(MuteEssentials plugin) {
        this.plugin = plugin;
        reload();
    }

    /** Re-reads the language setting and both files. */
    public void reload() {
        // Each load returns a fresh object, and the volatile assignment publishes it whole to
        // readers on other threads.
        english = load("messages-en.yml");
        german = load("messages-de.yml");
        // Anything other than "de" falls back to English.
        language = "de".equalsIgnoreCase(plugin.getConfig().getString("Language", "en")) ? "de" : "en";
    }

    private YamlConfiguration load(String fileName) {
        // ConfigMerger copies the files on first start; with Config.MergeDefaults off a missing
        // file leaves the bundled texts alone in use.
        File file = new File(plugin.getDataFolder(), fileName);
        // A missing file gives an empty configuration, so every lookup falls through to the
        // bundled defaults.
        YamlConfiguration config = file.exists() ? YamlConfiguration.loadConfiguration(file) : new YamlConfiguration();
        // getResource is null when the jar has no such file. Then no defaults are set, and missing
        // keys come back from get as the key text.
        try (InputStream in = plugin.getResource(fileName)) {
            if (in != null) {
                config.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8)));
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Could not read the bundled " + fileName + ": " + e.getMessage());
        }
        return config;
    }

    /** Code of the server's language: "en" or "de". */
    public String getLanguage() {
        return language;
    }

    /** Text in the server's language, §-coloured; the key itself when it is missing. */
    public String get(String key) {
        return get(key, null);
    }

    /** Text in the player's language (the server's for null, the console). */
    public String get(String key, Player player) {
        // getString falls back to the bundled defaults, so it is null only when neither copy has
        // the key.
        String text = messages(player).getString(key);
        // For example "&aHi" becomes "§aHi".
        return text == null ? key : ChatColor.translateAlternateColorCodes('&', text);
    }

    public String getWithPrefix(String key) {
        return getWithPrefix(key, null);
    }

    public String getWithPrefix(String key, Player player) {
        // The prefix and the text are both taken in the player's language. A missing prefix key
        // shows up as the literal text "General.Prefix".
        return get("General.Prefix", player) + get(key, player);
    }

    /**
     * Seconds as words, leaving out zero parts: 90061 gives "1 day 1 hour 1 minute 1 second",
     * 0 gives "0 seconds".
     */
    public String formatDuration(long seconds, Player player) {
        // Worked example: 3725 gives 0 days, 3725 % 86400 / 3600 = 1 hour, 3725 % 3600 / 60 = 2
        // minutes and 3725 % 60 = 5 seconds, so the result is "1 Hour 2 Minutes 5 Seconds" spelled
        // through the Time keys.
        long[] amounts = {seconds / 86400, seconds % 86400 / 3600, seconds % 3600 / 60, seconds % 60};
        String[] units = {"Day", "Hour", "Minute", "Second"};
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < amounts.length; i++) {
            if (amounts[i] == 0) continue;
            if (sb.length() > 0) sb.append(' ');
            // Exactly 1 picks the singular key such as Time.Hour, and any other amount picks the
            // plural key such as Time.Hours.
            sb.append(amounts[i]).append(' ').append(get("Time." + units[i] + (amounts[i] == 1 ? "" : "s"), player));
        }
        // Reached only for 0, since any positive value has at least one non-zero part.
        return sb.length() > 0 ? sb.toString() : "0 " + get("Time.Seconds", player);
    }

    private YamlConfiguration messages(Player player) {
        // The volatile field is read once so this call uses a single language value even if reload
        // runs meanwhile.
        String lang = language;
        if (player != null) {
            // The client locale looks like "de_de" or "en_us".
            String locale = player.getLocale().toLowerCase(Locale.ROOT);
            // Any other client language keeps the server's language.
            if (locale.startsWith("de")) lang = "de";
            else if (locale.startsWith("en")) lang = "en";
        }
        return lang.equals("de") ? german : english;
    }
}
