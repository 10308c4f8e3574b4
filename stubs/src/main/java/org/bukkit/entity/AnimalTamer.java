// Stand-in for the Bukkit API's AnimalTamer (part of the stand-in server in stubs/).
package org.bukkit.entity;

import java.util.UUID;

public interface AnimalTamer {
    String getName();

    UUID getUniqueId();
}
