// Stand-in for Bukkit's CommandMap: the server's table of commands by name and alias.
package org.bukkit.command;

import java.util.Map;

public interface CommandMap {
    boolean register(String fallbackPrefix, Command command);

    Command getCommand(String name);

    Map<String, Command> getKnownCommands();

    boolean dispatch(CommandSender sender, String commandLine);
}
