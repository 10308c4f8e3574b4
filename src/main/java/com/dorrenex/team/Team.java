package com.dorrenex.team;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * In-memory team model. Persistence is handled by {@link com.dorrenex.storage.TeamStorage}
 * (one file per team). Members are keyed by UUID; uniqueness is enforced by the map key.
 */
public final class Team {

    /** Lookup key (always lowercase). */
    private String name;
    private String displayName;
    private String color;
    private UUID owner;

    /** Insertion-ordered member map (owner first when added at create). */
    private final Map<UUID, Role> members = new LinkedHashMap<>();

    /** Cached member names so offline members display without a Bukkit lookup. */
    private final Map<UUID, String> memberNames = new HashMap<>();

    private Location home;
    private ItemStack[] echest;

    private String description = "";

    private boolean friendlyFire = false;

    /** Ally team names (lowercase keys). */
    private final Set<String> allies = new HashSet<>();

    private final long created;

    public Team(String name, String displayName, String color, UUID owner, int echestSize) {
        // Storage files are named after this lowercase key.
        this.name = name.toLowerCase();
        this.displayName = displayName;
        this.color = color;
        this.owner = owner;
        // Load relies on this and skips the owner's stored entry instead of adding it again.
        this.members.put(owner, Role.OWNER);
        this.echest = new ItemStack[echestSize];
        this.created = System.currentTimeMillis();
    }

    public String name() {
        return name;
    }

    /**
     * Only changes the in-memory key. The next save writes a new file under it, and the file under
     * the old key stays until deleted.
     */
    public void renameKey(String name) {
        this.name = name.toLowerCase();
    }

    public String displayName() {
        return displayName;
    }

    public void displayName(String displayName) {
        this.displayName = displayName;
    }

    public String color() {
        return color;
    }

    public void color(String color) {
        this.color = color;
    }

    public UUID owner() {
        return owner;
    }

    /**
     * Only the field changes; member roles are not updated. isOwner follows this field, not the
     * OWNER role.
     */
    public void owner(UUID owner) {
        this.owner = owner;
    }

    public long created() {
        return created;
    }

    public String description() {
        return description;
    }

    public void description(String description) {
        this.description = description;
    }

    public boolean friendlyFire() {
        return friendlyFire;
    }

    public void friendlyFire(boolean friendlyFire) {
        this.friendlyFire = friendlyFire;
    }

    public Location home() {
        return home;
    }

    public void home(Location home) {
        this.home = home;
    }

    /**
     * Returns the live array, not a copy, so writes to it change the team's contents.
     */
    public ItemStack[] echest() {
        return echest;
    }

    public void echest(ItemStack[] echest) {
        this.echest = echest;
    }

    // --- membership ---

    public Map<UUID, Role> members() {
        // A read-only view that still reflects later changes. Use addMember and removeMember to
        // modify membership.
        return Collections.unmodifiableMap(members);
    }

    public boolean isMember(UUID uuid) {
        return members.containsKey(uuid);
    }

    public boolean isOwner(UUID uuid) {
        return owner.equals(uuid);
    }

    public Role role(UUID uuid) {
        return members.get(uuid);
    }

    public void addMember(UUID uuid, Role role) {
        // put replaces an existing role, including the owner's.
        members.put(uuid, role);
    }

    public boolean removeMember(UUID uuid) {
        return members.remove(uuid) != null;
    }

    public int size() {
        return members.size();
    }

    /** Record a member's name so it survives them being offline. */
    public void rememberName(UUID uuid, String name) {
        // Null or empty names are ignored, so an earlier cached name is kept.
        if (name != null && !name.isEmpty()) memberNames.put(uuid, name);
    }

    public String cachedName(UUID uuid) {
        return memberNames.get(uuid);
    }

    /** Best-known display name: live player name → cached name → short uuid. */
    public String nameOf(UUID uuid) {
        Player online = Bukkit.getPlayer(uuid);
        if (online != null) return online.getName();
        String cached = memberNames.get(uuid);
        if (cached != null) return cached;
        // The fallback is the first eight hex digits of the UUID's canonical form.
        return uuid.toString().substring(0, 8);
    }

    /**
     * Resize the ender chest backing array to {@code size}, preserving existing
     * items in slots that survive. If shrinking would discard a non-empty item in
     * a removed slot, the resize is rejected (returns without changing the array)
     * so no team items are silently lost.
     */
    public void resizeEchest(int size) {
        // Growing from 27 to 54 keeps slots 0-26 and adds empty ones. Shrinking from 54 to 27 is
        // refused if any of slots 27-53 holds an item. A refusal is silent, so callers must
        // compare echest().length afterwards.
        if (size == echest.length) return;
        if (size > echest.length) {
            ItemStack[] resized = new ItemStack[size];
            System.arraycopy(echest, 0, resized, 0, echest.length);
            echest = resized;
            return;
        }
        // shrinking: refuse if any truncated slot holds an item
        for (int s = size; s < echest.length; s++) {
            if (echest[s] != null && !echest[s].getType().isAir()) return;
        }
        ItemStack[] resized = new ItemStack[size];
        System.arraycopy(echest, 0, resized, 0, size);
        echest = resized;
    }

    // --- allies ---

    public Set<String> allies() {
        return Collections.unmodifiableSet(allies);
    }

    public boolean isAlly(String teamKey) {
        return teamKey != null && allies.contains(teamKey.toLowerCase(Locale.ROOT));
    }

    /** Add an ally by team name key. Returns false if already an ally. */
    public boolean addAlly(String teamKey) {
        return teamKey != null && allies.add(teamKey.toLowerCase(Locale.ROOT));
    }

    /** Remove an ally by team name key. Returns false if not an ally. */
    public boolean removeAlly(String teamKey) {
        return teamKey != null && allies.remove(teamKey.toLowerCase(Locale.ROOT));
    }
}
