// Stand-in for the Bukkit API's OfflinePlayer (part of the stand-in server in stubs/).
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.AnimalTamer;

public interface OfflinePlayer extends AnimalTamer {
    String getName();

    UUID getUniqueId();

    boolean isOnline();

    boolean hasPlayedBefore();

    /** Last known location; null when the server holds none. */
    Location getLocation();
}
