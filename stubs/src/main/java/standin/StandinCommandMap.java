// Stand-in server's command map: commands by name, alias and "prefix:name".
package standin;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;

public class StandinCommandMap implements CommandMap {
    private final Map<String, Command> known = new LinkedHashMap<>();

    @Override
    public synchronized boolean register(String fallbackPrefix, Command command) {
        String prefix = fallbackPrefix.toLowerCase(Locale.ROOT).trim();
        String name = command.getName().toLowerCase(Locale.ROOT);
        known.put(prefix + ":" + name, command);
        boolean registered = known.putIfAbsent(name, command) == null || known.get(name) == command;
        for (String alias : command.getAliases()) {
            String a = alias.toLowerCase(Locale.ROOT);
            known.put(prefix + ":" + a, command);
            known.putIfAbsent(a, command);
        }
        return registered;
    }

    @Override
    public synchronized Command getCommand(String name) {
        return known.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public Map<String, Command> getKnownCommands() {
        return known;
    }

    @Override
    public boolean dispatch(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] parts = line.split(" ", -1);
        Command command = getCommand(parts[0]);
        if (command == null) return false;
        // Here a thrown exception is logged and reported to the sender, and dispatch still returns
        // true, whereas Bukkit's SimpleCommandMap wraps it in a CommandException and throws it.
        try {
            command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable t) {
            Bukkit.getLogger().log(Level.SEVERE, "Unhandled exception executing '" + line + "'", t);
            sender.sendMessage("§cAn internal error occurred while attempting to perform this command");
        }
        return true;
    }

    public synchronized void unregisterAll(org.bukkit.plugin.Plugin plugin) {
        known.values().removeIf(c -> c instanceof org.bukkit.command.PluginCommand pc && pc.getPlugin() == plugin);
    }
}
