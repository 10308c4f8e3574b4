// Stand-in for the Bukkit API's Listener (part of the stand-in server in stubs/).
package org.bukkit.event;

public interface Listener {
}
