package com.dorrenex.utils;

import org.bukkit.Chunk;

/**
 * Chunk keys in the "world:x:z" form that Claim.getKey() uses, so claims and regions share one
 * key space.
 */
public final class ChunkUtil {

    private ChunkUtil() {}

    public static String getKey(Chunk chunk) {
        return getKey(chunk.getWorld().getName(), chunk.getX(), chunk.getZ());
    }

    public static String getKey(String world, int chunkX, int chunkZ) {
        return world + ":" + chunkX + ":" + chunkZ;
    }

    /** For messages, e.g. "3, -2 (world)". */
    public static String formatDisplay(Chunk chunk) {
        return chunk.getX() + ", " + chunk.getZ() + " (" + chunk.getWorld().getName() + ")";
    }
}
