/*
 * Keeps every team, its members, pending invites, alliance requests and team-chat toggles in
 * memory, and writes each team and membership change through to the Database. Teams are scoped by
 * a realm string that the config resolves from a world, and every name and player index key starts
 * with that realm. Because of this, a player can belong to one team per realm and a team name is
 * unique only within its realm. Invites, alliance requests and team-chat flags are never passed to
 * the Database here, so they exist only until the manager is discarded. Team experience builds up
 * into levels, which feed the power score, and member-facing messages are scheduled onto the
 * server's main thread.
 */
package com.dorrenex.managers;

import com.dorrenex.TeamX;
import com.dorrenex.models.Team;
import com.dorrenex.models.TeamRole;
import com.dorrenex.storage.Database;
import com.dorrenex.utils.MessageUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

public class TeamManager {

    /**
     * Level that maxAllTeamLevels gives every loaded team; setTeamLevel also sets each team's
     * experience back to 0.
     */
    public static final int ADMIN_MAX_LEVEL = 10;
    /**
     * Joins the realm to the rest of every index key. For example, realm "world" and team "Red"
     * give "world", then this character, then "red".
     */
    public static final char REALM_KEY_SEP = '\u001e';
    /**
     * Granted through awardExperience: 25 when createTeam succeeds and 40 when addMemberToTeam
     * runs with grantExperience set.
     */
    public static final int TEAM_CREATE_EXPERIENCE = 25;
    public static final int MEMBER_JOIN_EXPERIENCE = 40;
    public static final int MINER_ORE_EXPERIENCE = 3;
    public static final int MINER_STONE_EXPERIENCE = 1;
    public static final int LUMBERJACK_LOG_EXPERIENCE = 2;
    public static final int FARMER_HARVEST_EXPERIENCE = 2;

    private final TeamX plugin;
    private final Database db;

    /**
     * Primary store of loaded teams. The name index and the player index refer to teams or ids
     * held here, and disbandTeam removes from this map first.
     */
    private final Map<UUID, Team> teamsById = new HashMap<>();
    /**
     * Keyed by nameKey, so within one realm names are unique regardless of case. The same name may
     * exist once in each realm.
     */
    private final Map<String, Team> teamsByName = new HashMap<>();
    /**
     * Maps playerKey to team id, allowing one team per player in each realm. Every add and removal
     * of a member must update this map as well as the Team itself.
     */
    private final Map<String, UUID> playerTeamIndex = new HashMap<>();
    /**
     * Keyed by invited UUID, then the separator, then the realm. Each player holds at most one
     * invite per realm, so a newer invite in that realm replaces the older one.
     */
    private final Map<String, UUID> pendingInvites = new HashMap<>();
    /**
     * Target team id mapped to the ids of the teams that asked to ally with it.
     */
    private final Map<UUID, Set<UUID>> pendingAllyRequests = new HashMap<>();
    /**
     * playerKeys of players who switched team chat on. Leaving, being removed or disbanding clears
     * the entry for that realm.
     */
    private final Set<String> teamChatEnabled = ConcurrentHashMap.newKeySet();

    public TeamManager(TeamX plugin, Database db) {
        this.plugin = plugin;
        this.db = db;
    }

    /**
     * A null realm becomes "" and the name is lower-cased with Locale.ROOT, so "Red" and "RED"
     * share one key. The name itself must not be null.
     */
    public static String nameKey(String realm, String name) {
        String r = realm == null ? "" : realm;
        return r + REALM_KEY_SEP + name.toLowerCase(Locale.ROOT);
    }

    /**
     * Unlike nameKey, nothing is lower-cased. The key is the realm, the separator, then the UUID's
     * string form.
     */
    public static String playerKey(String realm, UUID playerUuid) {
        String r = realm == null ? "" : realm;
        return r + REALM_KEY_SEP + playerUuid;
    }

    /**
     * The UUID comes before the realm here, the reverse of the other keys. That order lets
     * getPendingInviteTeamIds find all of one player's invites with a prefix match.
     */
    private static String pendingInviteKey(UUID invited, String realm) {
        String r = realm == null ? "" : realm;
        return invited.toString() + REALM_KEY_SEP + r;
    }

    /**
     * Every world-based lookup, toggle and check in this class goes through this to get its realm.
     */
    public String resolveRealm(World world) {
        return plugin.getConfigManager().resolveTeamRealm(world);
    }

    public boolean isPerWorldRealm() {
        return plugin.getConfigManager().getTeamRealmMode() == TeamRealmMode.PER_WORLD;
    }

    /**
     * Fills the maps from the Database. Lookups made before this call find nothing, and teams
     * whose realm is null are indexed under "".
     */
    public void loadAll() {
        List<Team> teams = db.loadTeams();
        for (Team team : teams) {
            teamsById.put(team.getId(), team);
            teamsByName.put(nameKey(team.getRealm(), team.getName()), team);
            for (UUID member : team.getMembers()) {
                playerTeamIndex.put(playerKey(team.getRealm(), member), team.getId());
            }
        }
        plugin.getLogger().info("Loaded " + teams.size() + " team(s).");

        // Each saved entry adds only one side of an alliance. Links to team ids that did not load
        // are skipped, so an alliance is two-sided only if both rows were saved, as
        // acceptAllyRequest does.
        Map<UUID, Set<UUID>> savedAllies = db.loadAllies();
        for (Map.Entry<UUID, Set<UUID>> entry : savedAllies.entrySet()) {
            Team team = teamsById.get(entry.getKey());
            if (team == null) {
                continue;
            }
            for (UUID allyId : entry.getValue()) {
                if (teamsById.containsKey(allyId)) {
                    team.addAlly(allyId);
                }
            }
        }
    }

    /**
     * Fails when the leader already has a team in this realm or the name is taken there. Memory
     * indexes are updated before the team and leader rows are written.
     */
    public boolean createTeam(UUID leaderUuid, String name, String realm) {
        String r = realm == null ? "" : realm;
        if (playerTeamIndex.containsKey(playerKey(r, leaderUuid))) {
            return false;
        }
        if (teamsByName.containsKey(nameKey(r, name))) {
            return false;
        }

        UUID teamId = UUID.randomUUID();
        Team team = new Team(teamId, r, name, leaderUuid);
        // Friendly fire is taken from the config default only when a config manager exists;
        // otherwise the Team keeps its own default.
        if (plugin.getConfigManager() != null && plugin.getConfigManager().isDefaultTeamFriendlyFire()) {
            team.setFriendlyFireEnabled(true);
        }
        teamsById.put(teamId, team);
        teamsByName.put(nameKey(r, name), team);
        playerTeamIndex.put(playerKey(r, leaderUuid), teamId);

        db.saveTeam(team);
        db.addMember(teamId, leaderUuid);

        if (plugin.getLuckPermsHook() != null) {
            plugin.getLuckPermsHook().syncPlayerPrefix(Bukkit.getPlayer(leaderUuid));
        }

        // On a new level-1 team, which needs 100 experience, this leaves level 1 with 25
        // experience and broadcasts "team founded".
        awardExperience(team, TEAM_CREATE_EXPERIENCE, "team founded");
        return true;
    }

    /**
     * Removing from teamsById first makes a repeat call return false. Invites to this team are
     * dropped so they cannot be accepted later, and other teams forget it as an ally or requester.
     */
    public boolean disbandTeam(UUID teamId) {
        Team team = teamsById.remove(teamId);
        if (team == null) {
            return false;
        }
        String r = team.getRealm() == null ? "" : team.getRealm();
        teamsByName.remove(nameKey(r, team.getName()));
        // Clears every member's index and team-chat entry under the team's realm, then refreshes
        // prefixes now that the member has no team there.
        for (UUID member : team.getMembers()) {
            playerTeamIndex.remove(playerKey(r, member));
            teamChatEnabled.remove(playerKey(r, member));
            if (plugin.getLuckPermsHook() != null) {
                plugin.getLuckPermsHook().syncPlayerPrefix(Bukkit.getPlayer(member));
            }
        }
        pendingInvites.entrySet().removeIf(e -> teamId.equals(e.getValue()));
        for (UUID allyId : team.getAllies()) {
            Team ally = teamsById.get(allyId);
            if (ally != null) {
                ally.removeAlly(teamId);
            }
        }
        pendingAllyRequests.remove(teamId);
        pendingAllyRequests.values().forEach(requests -> requests.remove(teamId));
        db.deleteTeam(teamId);
        return true;
    }

    /**
     * Uses the realm of the player's current world, so in per-world mode a player has a separate
     * toggle in each realm.
     */
    public boolean isTeamChatEnabled(Player player) {
        return teamChatEnabled.contains(playerKey(resolveRealm(player.getWorld()), player.getUniqueId()));
    }

    public void setTeamChatEnabled(Player player, boolean enabled) {
        String k = playerKey(resolveRealm(player.getWorld()), player.getUniqueId());
        if (enabled) {
            teamChatEnabled.add(k);
        } else {
            teamChatEnabled.remove(k);
        }
    }

    /**
     * An unknown team id does nothing. The invite is stored under the team's realm, replacing any
     * other invite the player had there.
     */
    public void sendInvite(UUID invitedUuid, UUID teamId) {
        Team team = teamsById.get(teamId);
        if (team == null) {
            return;
        }
        pendingInvites.put(pendingInviteKey(invitedUuid, team.getRealm()), teamId);
    }

    public boolean hasPendingInviteInRealm(UUID playerUuid, String realm) {
        return pendingInvites.containsKey(pendingInviteKey(playerUuid, realm == null ? "" : realm));
    }

    /**
     * Scans every pending invite and collects this player's invites from all realms, in HashMap
     * order.
     */
    public List<UUID> getPendingInviteTeamIds(UUID invitedUuid) {
        final String prefix = invitedUuid.toString() + REALM_KEY_SEP;
        List<UUID> out = new ArrayList<>();
        for (Map.Entry<String, UUID> e : pendingInvites.entrySet()) {
            if (e.getKey().startsWith(prefix)) {
                out.add(e.getValue());
            }
        }
        return out;
    }

    public UUID getPendingInviteTeamId(UUID playerUuid, String realm) {
        return pendingInvites.get(pendingInviteKey(playerUuid, realm == null ? "" : realm));
    }

    /**
     * Removes the invite only if the player's stored invite in that team's realm points to this
     * team. Returns the team id on success and null otherwise.
     */
    public UUID removePendingInviteToTeam(UUID invitedUuid, UUID teamId) {
        Team team = teamsById.get(teamId);
        if (team == null) {
            return null;
        }
        String key = pendingInviteKey(invitedUuid, team.getRealm());
        UUID storedTeamId = pendingInvites.get(key);
        if (teamId.equals(storedTeamId)) {
            pendingInvites.remove(key);
            return teamId;
        }
        return null;
    }

    /**
     * @param expectedTeamId team the player is joining (must match stored invite for that realm)
     */
    public boolean acceptInvite(UUID playerUuid, UUID expectedTeamId) {
        // The team must exist, and its realm decides which invite slot is checked.
        Team team = teamsById.get(expectedTeamId);
        if (team == null) {
            return false;
        }
        String key = pendingInviteKey(playerUuid, team.getRealm());
        // The invite is taken out first. If it belongs to another team, it is put back under the
        // same key, so a mismatch leaves it in place.
        UUID teamId = pendingInvites.remove(key);
        if (teamId == null || !teamId.equals(expectedTeamId)) {
            if (teamId != null) {
                pendingInvites.put(key, teamId);
            }
            return false;
        }
        // The invite is already consumed at this point, so a refusal here, such as a full team,
        // does not restore it.
        return addMemberToTeam(team, playerUuid, true);
    }

    /**
     * Finds the team through the realm of the player's current world. The leader gets false and
     * stays in the team.
     */
    public boolean leaveTeam(Player player) {
        UUID uuid = player.getUniqueId();
        String r = resolveRealm(player.getWorld());
        UUID teamId = playerTeamIndex.get(playerKey(r, uuid));
        if (teamId == null) {
            return false;
        }

        Team team = teamsById.get(teamId);
        if (team == null || team.isLeader(uuid)) {
            return false;
        }

        team.removeMember(uuid);
        playerTeamIndex.remove(playerKey(r, uuid));
        teamChatEnabled.remove(playerKey(r, uuid));
        db.removeMember(teamId, uuid);

        if (plugin.getLuckPermsHook() != null) {
            plugin.getLuckPermsHook().syncPlayerPrefix(player);
        }
        return true;
    }

    /**
     * Refuses when the player already has a team in this realm, is already a member, or the team
     * is full. For example, a level-1 team with 80 experience that gains a member reaches 120,
     * becoming level 2 with 20 left.
     */
    public boolean addMemberToTeam(Team team, UUID playerUuid, boolean grantExperience) {
        if (team == null) {
            return false;
        }
        String r = team.getRealm() == null ? "" : team.getRealm();
        if (playerTeamIndex.containsKey(playerKey(r, playerUuid)) || team.isMember(playerUuid)) {
            return false;
        }
        if (isTeamFull(team)) {
            return false;
        }

        team.addMember(playerUuid);
        playerTeamIndex.put(playerKey(r, playerUuid), team.getId());
        db.addMember(team.getId(), playerUuid);

        if (plugin.getLuckPermsHook() != null) {
            plugin.getLuckPermsHook().syncPlayerPrefix(Bukkit.getPlayer(playerUuid));
        }

        if (grantExperience) {
            awardExperience(team, MEMBER_JOIN_EXPERIENCE, "new member joined");
        }
        return true;
    }

    /**
     * Uses >=, so with the fallback limit of 10, a team with 10 members is full. A null team
     * counts as not full.
     */
    public boolean isTeamFull(Team team) {
        if (team == null) {
            return false;
        }
        int maxMembers = plugin.getConfigManager() != null ? plugin.getConfigManager().getMaxTeamMembers() : 10;
        return team.getMemberCount() >= maxMembers;
    }

    public TeamRole getMemberRole(Team team, UUID memberUuid) {
        if (team == null || !team.isMember(memberUuid)) {
            return null;
        }
        return team.getRole(memberUuid);
    }

    /**
     * The leader's role cannot be changed, and a null role is rejected.
     */
    public boolean setMemberRole(Team team, UUID memberUuid, TeamRole role) {
        if (team == null || role == null || !team.isMember(memberUuid) || team.isLeader(memberUuid)) {
            return false;
        }
        team.setRole(memberUuid, role);
        db.updateMemberRole(team.getId(), memberUuid, role);
        return true;
    }

    /**
     * Uses the team's own realm rather than a player's world, so it works for offline players. The
     * leader cannot be removed this way.
     */
    public boolean removeMemberFromTeam(Team team, UUID memberUuid) {
        if (team == null || !team.isMember(memberUuid) || team.isLeader(memberUuid)) {
            return false;
        }

        String r = team.getRealm() == null ? "" : team.getRealm();
        team.removeMember(memberUuid);
        playerTeamIndex.remove(playerKey(r, memberUuid));
        teamChatEnabled.remove(playerKey(r, memberUuid));
        db.removeMember(team.getId(), memberUuid);

        if (plugin.getLuckPermsHook() != null) {
            plugin.getLuckPermsHook().syncPlayerPrefix(Bukkit.getPlayer(memberUuid));
        }
        return true;
    }

    /**
     * A clash only counts if the name belongs to a different team. Removing the old key before the
     * put lets "Red" become "RED", which has the same key.
     */
    public boolean renameTeam(Team team, String newName) {
        if (team == null) {
            return false;
        }
        String r = team.getRealm() == null ? "" : team.getRealm();
        String oldKey = nameKey(r, team.getName());
        String newKey = nameKey(r, newName);
        Team conflicting = teamsByName.get(newKey);
        if (conflicting != null && !conflicting.getId().equals(team.getId())) {
            return false;
        }
        teamsByName.remove(oldKey);
        team.setName(newName);
        teamsByName.put(newKey, team);
        db.saveTeam(team);

        if (plugin.getLuckPermsHook() != null) {
            syncTeamPrefixes(team);
        }
        return true;
    }

    public void setTeamTag(Team team, String tag) {
        team.setTag(tag);
        db.saveTeam(team);

        if (plugin.getLuckPermsHook() != null) {
            syncTeamPrefixes(team);
        }
    }

    public void setFriendlyFireEnabled(Team team, boolean enabled) {
        if (team == null) {
            return;
        }
        team.setFriendlyFireEnabled(enabled);
        db.saveTeam(team);
    }

    /**
     * Returning true means the hit is allowed. Both players are resolved in the victim's world
     * realm, and only when both are in the same team does that team's friendly-fire flag decide.
     */
    public boolean isFriendlyFireAllowed(Player attacker, Player victim) {
        if (attacker == null || victim == null) {
            return true;
        }
        World w = victim.getWorld();
        Team attackerTeam = getTeamByPlayer(attacker.getUniqueId(), w);
        if (attackerTeam == null) {
            return true;
        }
        Team victimTeam = getTeamByPlayer(victim.getUniqueId(), w);
        if (victimTeam == null || !attackerTeam.getId().equals(victimTeam.getId())) {
            return true;
        }
        return attackerTeam.isFriendlyFireEnabled();
    }

    /**
     * Only requires the new leader to be a member; roles are not changed here.
     */
    public boolean transferLeadership(Team team, UUID newLeader) {
        if (team == null || !team.isMember(newLeader)) {
            return false;
        }
        team.setLeader(newLeader);
        db.saveTeam(team);
        return true;
    }

    /**
     * Stores the world's name and the coordinates; the location must have a world.
     */
    public void setTeamHome(Team team, Location location) {
        team.setHome(location.getWorld().getName(), location.getX(), location.getY(), location.getZ(),
                location.getYaw(), location.getPitch());
        db.updateTeamHome(team.getId(), location);
    }

    /**
     * Returns null when no home is set or the home world is not loaded.
     */
    public Location getTeamHome(Team team) {
        if (!team.hasHome()) {
            return null;
        }
        World world = Bukkit.getWorld(team.getHomeWorld());
        if (world == null) {
            return null;
        }
        return new Location(world, team.getHomeX(), team.getHomeY(), team.getHomeZ(),
                team.getHomeYaw(), team.getHomePitch());
    }

    public int getExperienceToNextLevel(Team team) {
        return getRequiredExperienceForLevel(team.getLevel()) - team.getExperience();
    }

    /**
     * Experience needed to leave a level: 100 plus 50 for each level above 1. Level 1 needs 100
     * and level 3 needs 200, and levels below 1 are treated as 1.
     */
    public int getRequiredExperienceForLevel(int level) {
        return 100
                + (Math.max(1, level) - 1) * 50;
    }

    public int getTeamLevel(Team team) {
        return team.getLevel();
    }

    public int getBonusClaims(Team team) {
        return team.getBonusClaims();
    }

    /**
     * Only positive amounts are added, while setBonusClaims accepts 0.
     */
    public boolean addBonusClaims(Team team, int amount) {
        if (team == null || amount <= 0) {
            return false;
        }
        team.setBonusClaims(team.getBonusClaims() + amount);
        db.saveTeam(team);
        return true;
    }

    public boolean setBonusClaims(Team team, int amount) {
        if (team == null || amount < 0) {
            return false;
        }
        team.setBonusClaims(amount);
        db.saveTeam(team);
        return true;
    }

    /**
     * Besides setting the level, this discards progress by setting experience to 0.
     */
    public boolean setTeamLevel(Team team, int level) {
        if (team == null || level < 1) {
            return false;
        }
        team.setLevel(level);
        team.setExperience(0);
        db.saveTeam(team);
        return true;
    }

    /** Admin: set every loaded team to the admin max level. */
    public int maxAllTeamLevels() {
        // Counts the teams that setTeamLevel accepted.
        int updated = 0;
        for (Team team : teamsById.values()) {
            if (setTeamLevel(team, ADMIN_MAX_LEVEL)) {
                updated++;
            }
        }
        return updated;
    }

    public int getTeamPower(Team team) {
        // Example: 4 members at level 3 give 5 + 8 + 6 = 19.
        return 5 + team.getMemberCount() * 2 + (team.getLevel() - 1) * 3;
    }

    public void awardRoleExperience(Player player, int amount, String reason, TeamRole requiredRole) {
        if (player == null || amount <= 0) {
            return;
        }

        Team team = getTeamByPlayer(player.getUniqueId(), player.getWorld());
        if (team == null) {
            return;
        }

        TeamRole currentRole = team.getRole(player.getUniqueId());
        // The role must match exactly, by identity, so higher roles do not qualify.
        if (currentRole != requiredRole) {
            return;
        }

        awardExperience(team, amount, reason);
    }

    /**
     * Amounts of 0 or less are ignored, and no level cap applies.
     */
    public void awardExperience(Team team, int amount, String reason) {
        if (amount <= 0) {
            return;
        }

        int oldLevel = team.getLevel();
        int newExperience = team.getExperience() + amount;

        // Can cross several levels in one award. For example, level 1 with 90 experience plus 300
        // gives 390: subtract 100 to reach level 2 with 290, then 150 to reach level 3 with 140,
        // which is below 200, so the loop stops.
        while (newExperience >= getRequiredExperienceForLevel(team.getLevel())) {
            newExperience -= getRequiredExperienceForLevel(team.getLevel());
            team.setLevel(team.getLevel() + 1);
        }

        team.setExperience(newExperience);
        db.saveTeam(team);

        // A level-up message replaces the experience message, and a blank reason sends no message.
        if (team.getLevel() > oldLevel) {
            broadcastToTeam(
                    team,
                    "<gold>Your team reached level <yellow>" + team.getLevel()
                            + "</yellow>!</gold> <gray>Claim capacity and power have increased."
            );
        } else if (!reason.isBlank()) {
            broadcastToTeam(
                    team,
                    "<gray>Team XP <green>+" + amount + "</green> <gray>(" + reason + ")"
            );
        }
    }

    /**
     * Only online members are messaged. Each send is queued with runTask so it runs on the main
     * server thread.
     */
    private void broadcastToTeam(Team team, String miniMessage) {
        for (UUID memberId : team.getMembers()) {
            Player player = Bukkit.getPlayer(memberId);
            if (player != null) {
                plugin.getServer().getScheduler().runTask(plugin,
                        () -> player.sendMessage(MessageUtil.format(miniMessage)));
            }
        }
    }

    /**
     * Callers check that the LuckPerms hook exists before calling this.
     */
    private void syncTeamPrefixes(Team team) {
        for (UUID memberId : team.getMembers()) {
            plugin.getLuckPermsHook().syncPlayerPrefix(Bukkit.getPlayer(memberId));
        }
    }

    public Team getTeamByPlayer(Player player) {
        return getTeamByPlayer(player.getUniqueId(), player.getWorld());
    }

    /**
     * The realm comes from the world, so the same player can resolve to different teams in
     * different worlds.
     */
    public Team getTeamByPlayer(UUID playerUuid, World world) {
        String r = resolveRealm(world);
        UUID teamId = playerTeamIndex.get(playerKey(r, playerUuid));
        return teamId != null ? teamsById.get(teamId) : null;
    }

    public Team getTeamById(UUID teamId) {
        return teamsById.get(teamId);
    }

    public Team getTeamByName(String name, World world) {
        return teamsByName.get(nameKey(resolveRealm(world), name));
    }

    public Team getTeamByNameInRealm(String name, String realm) {
        return teamsByName.get(nameKey(realm == null ? "" : realm, name));
    }

    /**
     * Finds a team by name if unique across all realms; otherwise null if ambiguous or missing.
     */
    public Team getTeamByNameUnique(String name) {
        Team found = null;
        for (Team t : teamsById.values()) {
            if (!t.getName().equalsIgnoreCase(name)) {
                continue;
            }
            // A second team with the same name, ignoring case, makes the result ambiguous.
            if (found != null && !found.getId().equals(t.getId())) {
                return null;
            }
            found = t;
        }
        return found;
    }

    public boolean isInTeam(Player player) {
        return getTeamByPlayer(player) != null;
    }

    public boolean isInTeam(UUID playerUuid, World world) {
        return getTeamByPlayer(playerUuid, world) != null;
    }

    public boolean isInTeamInRealm(UUID playerUuid, String realm) {
        String r = realm == null ? "" : realm;
        return playerTeamIndex.containsKey(playerKey(r, playerUuid));
    }

    /**
     * In PER_WORLD mode, teams with an empty realm get one assigned from their single claim world,
     * or else from their home world; otherwise the realm stays empty.
     */
    public void inferLegacyTeamRealms(ClaimManager claims) {
        if (!isPerWorldRealm()) {
            return;
        }
        // Teams that already have a realm are left alone.
        for (Team team : new ArrayList<>(teamsById.values())) {
            if (team.getRealm() != null && !team.getRealm().isEmpty()) {
                continue;
            }
            Set<String> worlds = claims.getClaimWorldsForTeam(team.getId());
            String chosen;
            if (worlds.size() == 1) {
                chosen = worlds.iterator().next();
            } else if (team.hasHome() && Bukkit.getWorld(team.getHomeWorld()) != null) {
                chosen = team.getHomeWorld();
            } else {
                if (worlds.size() > 1) {
                    plugin.getLogger().warning("Team '" + team.getName()
                            + "' has an empty realm and claims in multiple worlds; set teams.realm-mode or fix data manually.");
                }
                continue;
            }
            // Moving the team would overwrite another team's name key or a member's index entry in
            // that realm, so it is skipped with a warning.
            if (teamsByName.containsKey(nameKey(chosen, team.getName()))
                    || team.getMembers().stream().anyMatch(m -> playerTeamIndex.containsKey(playerKey(chosen, m)))) {
                plugin.getLogger().warning("Team '" + team.getName() + "' has an empty realm, but its name or a member"
                        + " is already taken in realm '" + chosen + "'; fix data manually.");
                continue;
            }
            reindexTeamRealm(team, chosen);
            plugin.getLogger().info("Assigned realm '" + chosen + "' to legacy team '" + team.getName() + "'.");
        }
    }

    /**
     * Old name and member keys are removed before the new ones are added, and the team is then
     * saved with its new realm.
     */
    public void reindexTeamRealm(Team team, String newRealm) {
        if (team == null) {
            return;
        }
        String oldRealm = team.getRealm() == null ? "" : team.getRealm();
        String targetRealm = newRealm == null ? "" : newRealm;
        if (oldRealm.equals(targetRealm)) {
            return;
        }
        teamsByName.remove(nameKey(oldRealm, team.getName()));
        for (UUID m : team.getMembers()) {
            playerTeamIndex.remove(playerKey(oldRealm, m));
        }
        team.setRealm(targetRealm);
        teamsByName.put(nameKey(targetRealm, team.getName()), team);
        for (UUID m : team.getMembers()) {
            playerTeamIndex.put(playerKey(targetRealm, m), team.getId());
        }
        db.saveTeam(team);
    }

    public boolean isNameTaken(String name, World world) {
        return teamsByName.containsKey(nameKey(resolveRealm(world), name));
    }

    /**
     * A read-only view backed by the live map, so it shows later changes.
     */
    public Collection<Team> getAllTeams() {
        return Collections.unmodifiableCollection(teamsById.values());
    }

    /**
     * An empty realm returns every team from all realms; otherwise only teams whose realm matches
     * exactly.
     */
    public List<Team> getTeamsInRealm(World world) {
        String r = resolveRealm(world);
        if (r.isEmpty()) {
            return new ArrayList<>(teamsById.values());
        }
        List<Team> list = new ArrayList<>();
        for (Team t : teamsById.values()) {
            if (r.equals(t.getRealm())) {
                list.add(t);
            }
        }
        return list;
    }

    /**
     * Sends an alliance request or accepts a pending one from the target team.
     * If both teams send each other requests, the alliance is formed.
     */
    public AllyRequestResult sendAllyRequest(UUID requesterTeamId, UUID targetTeamId) {
        Team requester = teamsById.get(requesterTeamId);
        Team target = teamsById.get(targetTeamId);
        if (requester == null || target == null) {
            return AllyRequestResult.TEAM_NOT_FOUND;
        }
        if (requester.isAllied(targetTeamId)) {
            return AllyRequestResult.ALREADY_ALLIES;
        }

        // Check if target already requested an ally request from us
        Set<UUID> incomingRequests = pendingAllyRequests.get(requesterTeamId);
        // The target already asked to ally with us, so this request completes the alliance instead
        // of adding a new pending request.
        if (incomingRequests != null && incomingRequests.contains(targetTeamId)) {
            acceptAllyRequest(requesterTeamId, targetTeamId);
            return AllyRequestResult.ACCEPTED;
        }

        // Add request: requesterTeamId wants alliance with targetTeamId
        pendingAllyRequests.computeIfAbsent(targetTeamId, k -> new HashSet<>()).add(requesterTeamId);
        return AllyRequestResult.REQUEST_SENT;
    }

    public Set<UUID> getPendingAllyRequests(UUID targetTeamId) {
        Set<UUID> pending = pendingAllyRequests.get(targetTeamId);
        // Returns a read-only view of the live set, or an empty immutable set.
        return pending == null ? Set.of() : Collections.unmodifiableSet(pending);
    }

    public boolean acceptAllyRequest(UUID acceptingTeamId, UUID fromTeamId) {
        Set<UUID> pending = pendingAllyRequests.get(acceptingTeamId);
        // The request is removed before the teams are checked, so it is gone even when one team no
        // longer exists.
        if (pending == null || !pending.remove(fromTeamId)) {
            return false;
        }
        Team a = teamsById.get(acceptingTeamId);
        Team b = teamsById.get(fromTeamId);
        if (a == null || b == null) {
            return false;
        }
        a.addAlly(fromTeamId);
        b.addAlly(acceptingTeamId);
        // Both directions are written, which loadAll needs to rebuild the alliance on each side.
        db.addAlly(acceptingTeamId, fromTeamId);
        db.addAlly(fromTeamId, acceptingTeamId);
        return true;
    }

    public boolean removeAlliance(UUID teamId1, UUID teamId2) {
        Team a = teamsById.get(teamId1);
        Team b = teamsById.get(teamId2);
        if (a == null || b == null) {
            return false;
        }
        // Only the first team's side is checked before both sides are removed.
        if (!a.isAllied(teamId2)) {
            return false;
        }
        a.removeAlly(teamId2);
        b.removeAlly(teamId1);
        db.removeAlly(teamId1, teamId2);
        db.removeAlly(teamId2, teamId1);
        return true;
    }

    public boolean areAllied(UUID teamId1, UUID teamId2) {
        Team a = teamsById.get(teamId1);
        // Checks only the first team's ally set.
        return a != null && a.isAllied(teamId2);
    }

    public enum AllyRequestResult {
        TEAM_NOT_FOUND, ALREADY_ALLIES, REQUEST_SENT, ACCEPTED
    }
}
