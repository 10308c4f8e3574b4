/*
 * Holds every chunk claim in memory under a chunk key, with a second index from owner id to that
 * owner's keys for fast counts. Each add or remove writes through to the Database. loadAll fills
 * both maps from storage. Team claims pass realm, ownership, cap and adjacency checks. Spawn
 * claims use the fixed SPAWN_CLAIM_ID as their owner and skip the cap and adjacency checks, and
 * the spawn region methods walk inclusive chunk rectangles and report counts. Both maps must
 * change together on every add or remove, or counts and lookups drift apart.
 */
package com.dorrenex.managers;

import com.dorrenex.TeamX;
import com.dorrenex.models.Claim;
import com.dorrenex.models.Team;
import com.dorrenex.storage.Database;
import com.dorrenex.utils.ChunkUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Chunk;
import org.bukkit.World;

public class ClaimManager {
    /**
     * Base cap used by getMaxClaims when the plugin has no config manager.
     */
    public static final int DEFAULT_MAX_CLAIMS = 25;
    /**
     * Spawn claims are stored in the same maps as team claims, with this id in place of a team id.
     */
    public static final UUID SPAWN_CLAIM_ID = UUID.fromString("00000000-0000-0000-0000-000000000001");

    private final TeamX plugin;
    private final Database db;
    private final TeamManager teamManager;

    // Chunk key -> Claim
    private final Map<String, Claim> claimsByKey = new HashMap<>();

    // TeamId -> set of claim keys (for quick counts)
    private final Map<UUID, Set<String>> teamClaimIndex = new HashMap<>();

    /**
     * unclaimSpawnRegion reuses this record: the fields then mean removed, already unclaimed, and
     * held by a team.
     */
    public record SpawnRegionClaimResult(int claimedCount, int alreadySpawnCount, int blockedCount) {
    }

    public ClaimManager(TeamX plugin, Database db) {
        this.plugin = plugin;
        this.db = db;
        // The team manager is read once here, so the plugin's TeamManager must already exist when
        // this is constructed.
        this.teamManager = plugin.getTeamManager();
    }

    public TeamX getPlugin() { return plugin; }

    public void loadAll() {
        List<Claim> claims = db.loadClaims();
        for (Claim claim : claims) {
            index(claim);
        }
        plugin.getLogger().info("Loaded " + claims.size() + " claim(s).");
    }

    /**
     * Callers check that the key is free before indexing a new claim, which keeps each key in only
     * one owner's set.
     */
    private void index(Claim claim) {
        claimsByKey.put(claim.getKey(), claim);
        teamClaimIndex.computeIfAbsent(claim.getTeamId(), k -> new HashSet<>()).add(claim.getKey());
    }

    /** Attempts to claim the given chunk for the team. Returns true on success. */
    public boolean claimChunk(Chunk chunk, Team team) {
        // In per-world realm mode, a team with a null or empty realm cannot claim anywhere, and
        // the realm must equal the chunk's world name exactly, case included.
        if (teamManager.isPerWorldRealm()) {
            String worldName = chunk.getWorld().getName();
            String teamRealm = team.getRealm() == null ? "" : team.getRealm();
            if (teamRealm.isEmpty() || !teamRealm.equals(worldName)) {
                return false;
            }
        }

        String key = ChunkUtil.getKey(chunk);
        if (claimsByKey.containsKey(key)) return false; // already owned

        int currentCount = getClaimCount(team.getId());
        if (currentCount >= getMaxClaims(team)) return false;

        // canClaimChunk rechecks that the key is free, then applies the adjacency rule.
        if (!canClaimChunk(chunk, team.getId())) return false;

        Claim claim = new Claim(chunk.getWorld().getName(), chunk.getX(), chunk.getZ(), team.getId());
        // The claim is indexed in memory before saving; the save's outcome is not checked here.
        index(claim);
        db.saveClaim(claim);
        return true;
    }

    /**
     * Any chunk not already claimed by someone can become spawn, with no realm, cap or adjacency
     * check.
     */
    public boolean claimSpawnChunk(Chunk chunk) {
        String key = ChunkUtil.getKey(chunk);
        if (claimsByKey.containsKey(key)) return false;

        Claim claim = new Claim(chunk.getWorld().getName(), chunk.getX(), chunk.getZ(), SPAWN_CLAIM_ID);
        index(claim);
        db.saveClaim(claim);
        return true;
    }

    /**
     * Bounds are inclusive, so 0..1 by 0..2 visits 6 chunks; if min exceeds max, the loops run
     * zero times and all counts are 0.
     */
    public SpawnRegionClaimResult claimSpawnRegion(World world, int minChunkX, int maxChunkX, int minChunkZ, int maxChunkZ) {
        int claimed = 0;
        int alreadySpawn = 0;
        int blocked = 0;

        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                Claim existing = getClaimAt(world.getName(), chunkX, chunkZ);
                if (existing != null) {
                    // Existing spawn chunks are counted but not saved again, and team claims are
                    // never overwritten.
                    if (isSpawnClaim(existing)) {
                        alreadySpawn++;
                    } else {
                        blocked++;
                    }
                    continue;
                }

                Claim claim = new Claim(world.getName(), chunkX, chunkZ, SPAWN_CLAIM_ID);
                index(claim);
                db.saveClaim(claim);
                claimed++;
            }
        }

        return new SpawnRegionClaimResult(claimed, alreadySpawn, blocked);
    }

    public SpawnRegionClaimResult unclaimSpawnRegion(World world, int minChunkX, int maxChunkX, int minChunkZ, int maxChunkZ) {
        int removed = 0;
        int unclaimed = 0;
        int blocked = 0;

        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                Claim existing = getClaimAt(world.getName(), chunkX, chunkZ);
                if (existing == null) {
                    unclaimed++;
                    continue;
                }
                if (!isSpawnClaim(existing)) {
                    blocked++;
                    continue;
                }

                // Both in-memory maps are cleared before the stored row is deleted, matching
                // unclaimSpawnChunk.
                claimsByKey.remove(existing.getKey());
                Set<String> spawnKeys = teamClaimIndex.get(SPAWN_CLAIM_ID);
                if (spawnKeys != null) {
                    spawnKeys.remove(existing.getKey());
                }

                db.deleteClaim(existing.getWorld(), existing.getChunkX(), existing.getChunkZ());
                removed++;
            }
        }

        return new SpawnRegionClaimResult(removed, unclaimed, blocked);
    }

    /**
     * Only the owning team can unclaim, so spawn chunks, other teams' chunks and unclaimed chunks
     * all return false.
     */
    public boolean unclaimChunk(Chunk chunk, Team team) {
        String key = ChunkUtil.getKey(chunk);
        Claim claim = claimsByKey.get(key);
        if (claim != null && claim.getTeamId().equals(team.getId())) {
            claimsByKey.remove(key);
            Set<String> teamKeys = teamClaimIndex.get(team.getId());
            if (teamKeys != null) teamKeys.remove(key);
            db.deleteClaim(chunk.getWorld().getName(), chunk.getX(), chunk.getZ());
            return true;
        }
        return false;
    }

    public boolean unclaimSpawnChunk(Chunk chunk) {
        String key = ChunkUtil.getKey(chunk);
        Claim claim = claimsByKey.get(key);
        if (claim != null && isSpawnClaim(claim)) {
            claimsByKey.remove(key);
            Set<String> spawnKeys = teamClaimIndex.get(SPAWN_CLAIM_ID);
            if (spawnKeys != null) spawnKeys.remove(key);
            db.deleteClaim(chunk.getWorld().getName(), chunk.getX(), chunk.getZ());
            return true;
        }
        return false;
    }

    /** Removes all claims for a team. Returns number removed. */
    public int removeAllTeamClaims(UUID teamId) {
        // Dropping the team's key set first makes getClaimCount return 0 straight away; keys with
        // no claim behind them are skipped and not counted.
        Set<String> keys = teamClaimIndex.remove(teamId);
        if (keys == null) return 0;
        int removed = 0;
        for (String key : keys) {
            Claim claim = claimsByKey.remove(key);
            if (claim != null) {
                db.deleteClaim(claim.getWorld(), claim.getChunkX(), claim.getChunkZ());
                removed++;
            }
        }
        return removed;
    }

    public Claim getClaimAt(Chunk chunk) {
        return claimsByKey.get(ChunkUtil.getKey(chunk));
    }

    public Claim getClaimAt(String world, int chunkX, int chunkZ) {
        return claimsByKey.get(ChunkUtil.getKey(world, chunkX, chunkZ));
    }

    public int getClaimCount(UUID teamId) {
        Set<String> keys = teamClaimIndex.get(teamId);
        return keys == null ? 0 : keys.size();
    }

    /**
     * Builds a fresh set on each call, empty for a team with no claims.
     */
    public Set<String> getClaimWorldsForTeam(UUID teamId) {
        Set<String> worlds = new HashSet<>();
        Set<String> keys = teamClaimIndex.get(teamId);
        if (keys == null) return worlds;
        for (String key : keys) {
            Claim c = claimsByKey.get(key);
            if (c != null) worlds.add(c.getWorld());
        }
        return worlds;
    }

    public boolean isSpawnClaim(Claim claim) {
        return claim != null && SPAWN_CLAIM_ID.equals(claim.getTeamId());
    }

    public boolean isSpawnClaim(Chunk chunk) {
        return isSpawnClaim(getClaimAt(chunk));
    }

    public int getMaxClaims(Team team) {
        int baseClaimCap = plugin.getConfigManager() != null ? plugin.getConfigManager().getMaxClaimsPerTeam() : DEFAULT_MAX_CLAIMS;
        // Each team level above 1 adds 5 claims. For example, base 25, level 3 and 2 bonus claims
        // give 25 + 10 + 2 = 37.
        int levelCap = baseClaimCap + ((teamManager.getTeamLevel(team) - 1) * 5);
        return levelCap + team.getBonusClaims();
    }

    public boolean canClaimChunk(Chunk chunk, UUID teamId) {
        if (claimsByKey.containsKey(ChunkUtil.getKey(chunk))) return false;

        // A team's first claim may be anywhere, because there is nothing yet to connect to.
        if (getClaimCount(teamId) == 0) return true;

        // With no config manager, the connection rule still applies, because control falls through
        // to the neighbour check.
        if (plugin.getConfigManager() != null && !plugin.getConfigManager().isClaimRequireConnection()) {
            return true;
        }

        int chunkX = chunk.getX();
        int chunkZ = chunk.getZ();
        String world = chunk.getWorld().getName();

        // Only the four edge neighbours in the same world count; a chunk touching only at a corner
        // does not connect.
        return isTeamClaim(world, chunkX + 1, chunkZ, teamId)
                || isTeamClaim(world, chunkX - 1, chunkZ, teamId)
                || isTeamClaim(world, chunkX, chunkZ + 1, teamId)
                || isTeamClaim(world, chunkX, chunkZ - 1, teamId);
    }

    public boolean isTeamClaim(String world, int chunkX, int chunkZ, UUID teamId) {
        Claim claim = getClaimAt(world, chunkX, chunkZ);
        return claim != null && claim.getTeamId().equals(teamId);
    }
}
