// Stand-in for Bukkit's Event: the base of everything the server fires to listeners.
package org.bukkit.event;

/**
 * Bukkit's Event also declares an abstract getHandlers(), and none of these events has a handler
 * list.
 */
public abstract class Event {
    private final boolean async;

    protected Event() {
        this(false);
    }

    protected Event(boolean isAsync) {
        this.async = isAsync;
    }

    public boolean isAsynchronous() {
        return async;
    }

    public String getEventName() {
        return getClass().getSimpleName();
    }
}
