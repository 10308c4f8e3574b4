/*
 * An immutable record of one claimed chunk, holding the world name, the chunk coordinates and the
 * owning team's id.
 */
package com.dorrenex.models;

import java.util.UUID;

/**
 * A single claimed chunk tied to a team.
 */
public class Claim {

    private final String world;
    private final int chunkX;
    private final int chunkZ;
    private final UUID teamId;

    public Claim(String world, int chunkX, int chunkZ, UUID teamId) {
        this.world = world;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        this.teamId = teamId;
    }

    public String getWorld() {
        return world;
    }

    public int getChunkX() {
        return chunkX;
    }

    public int getChunkZ() {
        return chunkZ;
    }

    public UUID getTeamId() {
        return teamId;
    }

    public String getKey() {
        // The key uses only the world and the chunk coordinates, not the team; chunk (3, -2) in
        // "world" gives "world:3:-2".
        return world + ":" + chunkX + ":" + chunkZ;
    }
}
