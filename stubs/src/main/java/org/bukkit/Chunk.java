// Stand-in for the Bukkit API's Chunk (part of the stand-in server in stubs/).
package org.bukkit;

public interface Chunk {
    World getWorld();

    int getX();

    int getZ();
}
