/*
 * Keeps one two-corner chunk selection per player UUID, so that a rectangle of chunks can be
 * described by its corner chunk coordinates. setPos1 and setPos2 create the player's selection on
 * first use and turn the block location into a world name and chunk X/Z. They return the same
 * mutable object each time, and getSelection returns null for a player who has never set a corner.
 * Setting the first corner clears the second, so corners are meant to be set pos1 then pos2.
 */
package com.dorrenex.managers;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;

public class AdminSelectionManager {
    private final Map<UUID, ChunkSelection> selections = new HashMap<>();

    public ChunkSelection setPos1(UUID playerUuid, Location location) {
        // computeIfAbsent reuses the existing selection, so a selection returned earlier sees
        // later corner changes.
        ChunkSelection selection = selections.computeIfAbsent(playerUuid, ignored -> new ChunkSelection());
        selection.setPos1(location.getWorld().getName(), location.getChunk().getX(), location.getChunk().getZ());
        return selection;
    }

    public ChunkSelection setPos2(UUID playerUuid, Location location) {
        ChunkSelection selection = selections.computeIfAbsent(playerUuid, ignored -> new ChunkSelection());
        selection.setPos2(location.getWorld().getName(), location.getChunk().getX(), location.getChunk().getZ());
        return selection;
    }

    public ChunkSelection getSelection(UUID playerUuid) {
        return selections.get(playerUuid);
    }

    /**
     * Boxed Integer fields let null mean "corner not set", which hasPos1 and hasPos2 test.
     */
    public static class ChunkSelection {
        private String pos1World;
        private Integer pos1ChunkX;
        private Integer pos1ChunkZ;
        private String pos2World;
        private Integer pos2ChunkX;
        private Integer pos2ChunkZ;

        public void setPos1(String world, int chunkX, int chunkZ) {
            this.pos1World = world;
            this.pos1ChunkX = chunkX;
            this.pos1ChunkZ = chunkZ;
            // Clearing the second corner means a new first corner is never paired with a corner
            // from an older selection.
            this.pos2World = null;
            this.pos2ChunkX = null;
            this.pos2ChunkZ = null;
        }

        /**
         * pos1 is left untouched, so pos2 may be set first, but isComplete stays false until pos1
         * is also set.
         */
        public void setPos2(String world, int chunkX, int chunkZ) {
            this.pos2World = world;
            this.pos2ChunkX = chunkX;
            this.pos2ChunkZ = chunkZ;
        }

        public boolean hasPos1() {
            return pos1World != null && pos1ChunkX != null && pos1ChunkZ != null;
        }

        public boolean hasPos2() {
            return pos2World != null && pos2ChunkX != null && pos2ChunkZ != null;
        }

        public boolean isComplete() {
            return hasPos1() && hasPos2();
        }

        public boolean isSameWorld() {
            // World names are compared case-insensitively, and incomplete selections are never the
            // same world.
            return isComplete() && pos1World.equalsIgnoreCase(pos2World);
        }

        public String getPos1World() {
            return pos1World;
        }

        /**
         * These int getters unbox the fields, so calling one before the matching has-check passes
         * throws NullPointerException.
         */
        public int getPos1ChunkX() {
            return pos1ChunkX;
        }

        public int getPos1ChunkZ() {
            return pos1ChunkZ;
        }

        public String getPos2World() {
            return pos2World;
        }

        public int getPos2ChunkX() {
            return pos2ChunkX;
        }

        public int getPos2ChunkZ() {
            return pos2ChunkZ;
        }

        /**
         * The min/max helpers need both corners set, for the same unboxing reason.
         */
        public int getMinChunkX() {
            return Math.min(pos1ChunkX, pos2ChunkX);
        }

        public int getMaxChunkX() {
            return Math.max(pos1ChunkX, pos2ChunkX);
        }

        public int getMinChunkZ() {
            return Math.min(pos1ChunkZ, pos2ChunkZ);
        }

        public int getMaxChunkZ() {
            return Math.max(pos1ChunkZ, pos2ChunkZ);
        }

        /**
         * Counts chunks in the inclusive rectangle, or 0 if the selection is incomplete or spans
         * two worlds. For example, pos1 (2,-1) and pos2 (0,3) give X 0..2 = 3 and Z -1..3 = 5, so
         * 15 chunks.
         */
        public int getChunkCount() {
            if (!isComplete() || !isSameWorld()) {
                return 0;
            }

            return (getMaxChunkX() - getMinChunkX() + 1) * (getMaxChunkZ() - getMinChunkZ() + 1);
        }
    }
}
