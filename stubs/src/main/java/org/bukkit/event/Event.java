// Stand-in for the Bukkit API's Event (part of the stand-in server in stubs/). No HandlerList: the stand-in's
// plugin manager finds handlers by parameter type.
package org.bukkit.event;

public abstract class Event {
    private final boolean async;

    public Event() { this(false); }

    public Event(boolean isAsync) { this.async = isAsync; }

    public String getEventName() { return getClass().getSimpleName(); }

    public final boolean isAsynchronous() { return async; }

    public enum Result { DENY, DEFAULT, ALLOW }
}
