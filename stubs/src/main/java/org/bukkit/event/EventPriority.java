// Stand-in for Bukkit's EventPriority: the order in which handlers see an event.
package org.bukkit.event;

public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
