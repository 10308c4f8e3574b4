// Stand-in for the Bukkit API's Cancellable (part of the stand-in server in stubs/).
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
