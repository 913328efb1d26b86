// Stand-in for Bukkit's Cancellable: an event whose action the listeners may stop.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
