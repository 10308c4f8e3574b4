// Stand-in for the Bukkit API's Event (part of the stand-in server in stubs/). No HandlerList: the stand-in's
// plugin manager finds handlers by parameter type.
package org.bukkit.event;

public abstract class Event {
    public String getEventName() { return getClass().getSimpleName(); }

    public enum Result { DENY, DEFAULT, ALLOW }
}
