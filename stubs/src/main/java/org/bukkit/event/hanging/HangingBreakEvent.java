// Stand-in for the Bukkit API's HangingBreakEvent (part of the stand-in server in stubs/).
package org.bukkit.event.hanging;

import org.bukkit.entity.Hanging;
import org.bukkit.event.Cancellable;

public class HangingBreakEvent extends HangingEvent implements Cancellable {
    private boolean cancelled;

    public HangingBreakEvent(Hanging hanging) {
        super(hanging);
    }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
