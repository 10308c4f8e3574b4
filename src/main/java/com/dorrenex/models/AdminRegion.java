package com.dorrenex.models;

/**
 * An admin region: a named, typed rectangle of whole chunk columns in one world. Both chunk bounds
 * are inclusive.
 */
public class AdminRegion {

    private final String name;
    private final AdminRegionType type;
    private final String world;
    private final int minChunkX;
    private final int maxChunkX;
    private final int minChunkZ;
    private final int maxChunkZ;

    public AdminRegion(String name, AdminRegionType type, String world,
                       int minChunkX, int maxChunkX, int minChunkZ, int maxChunkZ) {
        this.name = name;
        this.type = type;
        this.world = world;
        this.minChunkX = minChunkX;
        this.maxChunkX = maxChunkX;
        this.minChunkZ = minChunkZ;
        this.maxChunkZ = maxChunkZ;
    }

    public String getName() {
        return name;
    }

    public AdminRegionType getType() {
        return type;
    }

    public String getWorld() {
        return world;
    }

    public int getMinChunkX() {
        return minChunkX;
    }

    public int getMaxChunkX() {
        return maxChunkX;
    }

    public int getMinChunkZ() {
        return minChunkZ;
    }

    public int getMaxChunkZ() {
        return maxChunkZ;
    }

    /** Number of chunk columns covered, e.g. chunks 0..2 by 0..1 give 6. */
    public int getChunkCount() {
        return (maxChunkX - minChunkX + 1) * (maxChunkZ - minChunkZ + 1);
    }

    /** The chunk range as "minX, minZ to maxX, maxZ". */
    public String getChunkRangeDisplay() {
        return minChunkX + ", " + minChunkZ + " to " + maxChunkX + ", " + maxChunkZ;
    }
}
