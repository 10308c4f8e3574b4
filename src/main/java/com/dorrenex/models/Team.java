/*
 * Holds the mutable state of one team: leader, members with one role each, allied team ids, level,
 * experience, bonus claims, tag, friendly-fire flag and an optional home. addMember and
 * removeMember update the member set and the role map together. The collection getters return
 * read-only live views rather than the internal collections.
 */
package com.dorrenex.models;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Represents a TeamX team with its members, stats, role assignments,
 * tag, alliances, per-realm scope and an optional home point.
 */
public class Team {

    private final UUID id;
    private String realm;
    private String name;
    private UUID leader;
    private final Set<UUID> members;
    private final Map<UUID, TeamRole> memberRoles;
    /**
     * Allied team ids are not a constructor parameter, so each team starts with none and gains
     * them only through addAlly.
     */
    private final Set<UUID> allies = new HashSet<>();

    private int level;
    private int experience;
    /** Bonus chunk claims; never negative when set through the setter. */
    private int bonusClaims;
    private String tag;
    private boolean friendlyFireEnabled;

    // Team home point
    private String homeWorld;
    private double homeX, homeY, homeZ;
    private float homeYaw, homePitch;

    /**
     * Copies members and memberRoles into new collections, so later changes to the caller's set or
     * map do not reach the team. It stores bonusClaims without the clamping that the setter
     * applies.
     */
    public Team(UUID id, String realm, String name, UUID leader, Set<UUID> members,
                Map<UUID, TeamRole> memberRoles, int level, int experience, int bonusClaims,
                String tag, boolean friendlyFireEnabled, String homeWorld, double homeX,
                double homeY, double homeZ, float homeYaw, float homePitch) {
        this.id = id;
        this.realm = normalizeRealm(realm);
        this.name = name;
        this.leader = leader;
        this.members = new HashSet<>(members);
        this.memberRoles = new HashMap<>(memberRoles);
        this.level = level;
        this.experience = experience;
        this.bonusClaims = bonusClaims;
        this.tag = tag;
        this.friendlyFireEnabled = friendlyFireEnabled;
        this.homeWorld = homeWorld;
        this.homeX = homeX;
        this.homeY = homeY;
        this.homeZ = homeZ;
        this.homeYaw = homeYaw;
        this.homePitch = homePitch;
    }

    /**
     * Creates a team whose only member is the leader, with the MEMBER role, at level 1 and with no
     * experience, bonus claims, tag or home. Set.of and Map.of reject null, so leader must not be
     * null.
     */
    public Team(UUID id, String realm, String name, UUID leader) {
        this(id, realm, name, leader,
            Set.of(leader),
            Map.of(leader, TeamRole.MEMBER),
            1, 0, 0, null, false,
            null, 0, 0, 0, 0, 0);
    }

    private static String normalizeRealm(String realm) {
        return realm == null ? "" : realm;
    }

    // --- Identity ---

    public UUID getId() {
        return id;
    }

    public String getRealm() {
        return realm;
    }

    public void setRealm(String realm) {
        this.realm = normalizeRealm(realm);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public UUID getLeader() {
        return leader;
    }

    public void setLeader(UUID leader) {
        this.leader = leader;
    }

    // --- Members ---

    public Set<UUID> getMembers() {
        return Collections.unmodifiableSet(members);
    }

    public Map<UUID, TeamRole> getMemberRoles() {
        return Collections.unmodifiableMap(memberRoles);
    }

    // --- Stats ---

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getExperience() {
        return experience;
    }

    public void setExperience(int experience) {
        this.experience = experience;
    }

    public int getBonusClaims() {
        return bonusClaims;
    }

    public void setBonusClaims(int bonusClaims) {
        // Clamps negative values to zero; for example, setBonusClaims(-3) stores 0.
        this.bonusClaims = Math.max(0, bonusClaims);
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /** The tag to display; falls back to the team name when unset. */
    public String getDisplayTag() {
        // A blank tag such as "  " counts as unset and yields the name.
        return (tag != null && !tag.isBlank()) ? tag : name;
    }

    public boolean isFriendlyFireEnabled() {
        return friendlyFireEnabled;
    }

    public void setFriendlyFireEnabled(boolean friendlyFireEnabled) {
        this.friendlyFireEnabled = friendlyFireEnabled;
    }

    // --- Home point ---

    public String getHomeWorld() {
        return homeWorld;
    }

    public double getHomeX() {
        return homeX;
    }

    public double getHomeY() {
        return homeY;
    }

    public double getHomeZ() {
        return homeZ;
    }

    public float getHomeYaw() {
        return homeYaw;
    }

    public float getHomePitch() {
        return homePitch;
    }

    public boolean hasHome() {
        // A home exists only when the world name is non-blank. The coordinates are not checked, so
        // the zeros left by clearHome read as no home.
        return homeWorld != null && !homeWorld.isBlank();
    }

    public void setHome(String world, double x, double y, double z, float yaw, float pitch) {
        this.homeWorld = world;
        this.homeX = x;
        this.homeY = y;
        this.homeZ = z;
        this.homeYaw = yaw;
        this.homePitch = pitch;
    }

    public void clearHome() {
        this.homeWorld = null;
        this.homeX = 0;
        this.homeY = 0;
        this.homeZ = 0;
        this.homeYaw = 0;
        this.homePitch = 0;
    }

    // --- Member operations ---

    public void addMember(UUID uuid) {
        members.add(uuid);
        // putIfAbsent keeps any role already stored for this id, so adding a player again does not
        // reset them to MEMBER.
        memberRoles.putIfAbsent(uuid, TeamRole.MEMBER);
    }

    public void removeMember(UUID uuid) {
        members.remove(uuid);
        // Removing the role as well keeps the role map from holding ids that are no longer
        // members.
        memberRoles.remove(uuid);
    }

    public boolean isMember(UUID uuid) {
        return members.contains(uuid);
    }

    public boolean isLeader(UUID uuid) {
        // Calls equals on the stored leader, so the leader field must be non-null; a null argument
        // simply returns false.
        return leader.equals(uuid);
    }

    public int getMemberCount() {
        return members.size();
    }

    // --- Role operations ---

    public TeamRole getRole(UUID uuid) {
        // Falls back to MEMBER for any id with no stored role, including ids that are not members
        // at all.
        return memberRoles.getOrDefault(uuid, TeamRole.MEMBER);
    }

    public void setRole(UUID uuid, TeamRole role) {
        // Role changes for non-members are silently ignored, so call addMember first.
        if (members.contains(uuid)) {
            memberRoles.put(uuid, role);
        }
    }

    // --- Ally operations ---

    public Set<UUID> getAllies() {
        return Collections.unmodifiableSet(allies);
    }

    public void addAlly(UUID allyTeamId) {
        allies.add(allyTeamId);
    }

    public void removeAlly(UUID allyTeamId) {
        allies.remove(allyTeamId);
    }

    public boolean isAllied(UUID allyTeamId) {
        return allies.contains(allyTeamId);
    }
}
