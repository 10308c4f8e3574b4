// Stand-in for the Bukkit API's WorldInfo (part of the stand-in server in stubs/).
package org.bukkit.generator;

import java.util.UUID;

public interface WorldInfo {
    String getName();

    UUID getUID();

    int getMinHeight();

    int getMaxHeight();
}
