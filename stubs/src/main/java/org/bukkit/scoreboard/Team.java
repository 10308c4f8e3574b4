// Stand-in for the Bukkit API's scoreboard Team (part of the stand-in server in stubs/).
package org.bukkit.scoreboard;

import net.kyori.adventure.text.Component;

public interface Team {
    String getName();

    Component prefix();

    void prefix(Component prefix);

    /** Adds the entry, taking it out of any other team of the same scoreboard. */
    void addEntry(String entry);

    boolean removeEntry(String entry);

    boolean hasEntry(String entry);

    /** IllegalStateException when already unregistered. */
    void unregister();
}
