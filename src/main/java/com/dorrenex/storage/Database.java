package com.dorrenex.storage;

import com.dorrenex.models.AdminRegion;
import com.dorrenex.models.Claim;
import com.dorrenex.models.Team;
import com.dorrenex.models.TeamRole;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;

/**
 * Abstract database interface for TeamX persistence.
 */
public interface Database {

    void initialize();

    void close();

    // Team CRUD
    List<Team> loadTeams();
    void saveTeam(Team team);
    void deleteTeam(UUID teamId);
    void addMember(UUID teamId, UUID playerId);
    void removeMember(UUID teamId, UUID playerId);
    void updateMemberRole(UUID teamId, UUID playerId, TeamRole role);
    void updateTeamHome(UUID teamId, Location location);

    // Admin regions
    List<AdminRegion> loadAdminRegions();
    void saveAdminRegion(AdminRegion region);
    /**
     * Admin regions are deleted by name alone, so a name identifies one stored region.
     */
    void deleteAdminRegion(String name);

    // Alliances
    Map<UUID, Set<UUID>> loadAllies();
    /**
     * Alliances are stored per team pair. loadAllies returns them grouped as each team id mapped
     * to its ally ids.
     */
    void addAlly(UUID teamId, UUID allyTeamId);
    void removeAlly(UUID teamId, UUID allyTeamId);

    /** Loads every persisted chunk claim. */
    List<Claim> loadClaims();
    /** Saves a chunk claim. */
    void saveClaim(Claim claim);
    /** Deletes the claim for the given chunk. */
    void deleteClaim(String world, int chunkX, int chunkZ);
}
