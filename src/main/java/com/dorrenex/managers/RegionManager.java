/*
 * Holds admin regions in memory under two indexes, one keyed by lower-cased name and one keyed by
 * each chunk the region covers, and mirrors creations and deletions to the Database. loadAll fills
 * both indexes from storage. createRegion rejects a taken name, then scans every chunk in the
 * requested rectangle for an existing region before it indexes and saves the new one. Chunk
 * lookups are single map reads, so their cost does not grow with the number of regions.
 */
package com.dorrenex.managers;

import com.dorrenex.TeamX;
import com.dorrenex.models.AdminRegion;
import com.dorrenex.models.AdminRegionType;
import com.dorrenex.storage.Database;
import com.dorrenex.utils.ChunkUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Chunk;
import org.bukkit.World;

public class RegionManager {

    private final TeamX plugin;
    private final Database db;
    /**
     * Lower-casing the key makes names unique regardless of case, while the region keeps the
     * casing it was created with.
     */
    private final Map<String, AdminRegion> regionsByName = new HashMap<>();
    /**
     * Holds one entry per chunk of every region rectangle; a 10×10-chunk region adds 100 entries.
     */
    private final Map<String, AdminRegion> regionsByChunk = new HashMap<>();

    public RegionManager(TeamX plugin, Database db) {
        this.plugin = plugin;
        this.db = db;
    }

    public void loadAll() {
        // Regions are added on top of whatever is already indexed; neither map is cleared first.
        List<AdminRegion> regions = db.loadAdminRegions();
        for (AdminRegion region : regions) {
            index(region);
        }
        plugin.getLogger().info("Loaded " + regions.size() + " admin region(s).");
    }

    public RegionCreateResult createRegion(String name, AdminRegionType type, World world,
                                           int minChunkX, int maxChunkX, int minChunkZ, int maxChunkZ) {
        // "Spawn" and "spawn" collide here, even though the region is later stored under the name
        // as given.
        String normalized = name.toLowerCase(Locale.ROOT);
        if (regionsByName.containsKey(normalized)) {
            return RegionCreateResult.duplicateName();
        }

        // Bounds are inclusive on both axes. If a minimum exceeds its maximum, the loop runs zero
        // times and no overlap is found.
        for (int x = minChunkX; x <= maxChunkX; x++) {
            for (int z = minChunkZ; z <= maxChunkZ; z++) {
                AdminRegion overlapping = regionsByChunk.get(ChunkUtil.getKey(world.getName(), x, z));
                if (overlapping != null) {
                    // Reports only the first overlapping region met in x-then-z order; the scan
                    // stops there.
                    return RegionCreateResult.overlap(overlapping);
                }
            }
        }

        AdminRegion region = new AdminRegion(name, type, world.getName(),
                minChunkX, maxChunkX, minChunkZ, maxChunkZ);
        index(region);
        db.saveAdminRegion(region);
        return RegionCreateResult.created(region);
    }

    public boolean deleteRegion(String name) {
        // Removes only the chunk keys inside this region's own bounds that still point at it, so an
        // overlapping region keeps its chunks. The database row is deleted by the stored name as typed.
        AdminRegion region = regionsByName.remove(name.toLowerCase(Locale.ROOT));
        if (region == null) {
            return false;
        }
        for (int x = region.getMinChunkX(); x <= region.getMaxChunkX(); x++) {
            for (int z = region.getMinChunkZ(); z <= region.getMaxChunkZ(); z++) {
                regionsByChunk.remove(ChunkUtil.getKey(region.getWorld(), x, z), region);
            }
        }
        db.deleteAdminRegion(region.getName());
        return true;
    }

    public AdminRegion getRegionByName(String name) {
        return regionsByName.get(name.toLowerCase(Locale.ROOT));
    }

    public AdminRegion getRegionAt(Chunk chunk) {
        return regionsByChunk.get(ChunkUtil.getKey(chunk));
    }

    public AdminRegion getRegionAt(String world, int chunkX, int chunkZ) {
        return regionsByChunk.get(ChunkUtil.getKey(world, chunkX, chunkZ));
    }

    public Collection<AdminRegion> getAllRegions() {
        // A read-only view over the live map, so it reflects later creations and deletions.
        return Collections.unmodifiableCollection(regionsByName.values());
    }

    private void index(AdminRegion region) {
        regionsByName.put(region.getName().toLowerCase(Locale.ROOT), region);
        for (int x = region.getMinChunkX(); x <= region.getMaxChunkX(); x++) {
            for (int z = region.getMinChunkZ(); z <= region.getMaxChunkZ(); z++) {
                // A later put replaces any region already mapped to the same chunk key.
                regionsByChunk.put(ChunkUtil.getKey(region.getWorld(), x, z), region);
            }
        }
    }

    /**
     * Exactly one of three shapes is built by the factories below: created with the region set,
     * nameTaken with both regions null, or an overlap with only overlappingRegion set.
     */
    public record RegionCreateResult(boolean created, boolean nameTaken, AdminRegion region, AdminRegion overlappingRegion) {

        public static RegionCreateResult created(AdminRegion region) {
            return new RegionCreateResult(true, false, region, null);
        }

        public static RegionCreateResult duplicateName() {
            return new RegionCreateResult(false, true, null, null);
        }

        public static RegionCreateResult overlap(AdminRegion overlapping) {
            return new RegionCreateResult(false, false, null, overlapping);
        }
    }
}
