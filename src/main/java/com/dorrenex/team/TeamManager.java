/*
 * Keeps every loaded team in two in-memory indexes, one by team key and one by member UUID, plus
 * an in-memory table of pending invites, and routes each player action through them. Startup and
 * reload rebuild the indexes from TeamStorage, trimming echest overflow and dropping one-sided
 * alliance links on the way. Each command method checks membership, role and config gates in turn,
 * and the first failure sends a message and returns with nothing changed. On success it mutates
 * the Team, keeps both indexes in step and saves through storage, then passes side effects to the
 * home, echest, chat, alliance and nametag services and to the tab list. setHomes and setEchests
 * must run before disband, leave, kick, home or echest commands, which dereference those managers.
 */
package com.dorrenex.team;

import com.dorrenex.Sounds;
import com.dorrenex.TeamX;
import com.dorrenex.config.ConfigManager;
import com.dorrenex.echest.EchestManager;
import com.dorrenex.home.HomeManager;
import com.dorrenex.message.Placeholders;
import com.dorrenex.storage.TeamStorage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Central team operations and an in-memory cache backed by {@link TeamStorage}.
 *
 * <p>Every mutation updates the cache and persists immediately. Messages are
 * sent with explicit {@link Placeholders}.</p>
 */
public final class TeamManager {

    /**
     * Config, messages, logger, chat, alliance and nametag services are all reached through this
     * reference, and config values are queried on each use rather than copied into fields here.
     */
    private final TeamX plugin;
    private final TeamStorage storage;
    /**
     * Null until setHomes is called; disband, leave, kick and home call into it without a null
     * check.
     */
    private HomeManager homes;
    /**
     * Null until setEchests is called; disband, rename and openEchest call into it without a null
     * check.
     */
    private EchestManager echests;

    /** name (lowercase) -> team */
    private final Map<String, Team> byName = new HashMap<>();
    /** player uuid -> team */
    private final Map<UUID, Team> byPlayer = new HashMap<>();
    /** pending invites: invited uuid -> team name */
    private final Map<UUID, String> invites = new HashMap<>();

    /**
     * Only wires up storage; the caches stay empty until init runs.
     */
    public TeamManager(TeamX plugin) {
        this.plugin = plugin;
        this.storage = new TeamStorage(plugin);
    }

    /** Loads every stored team into the cache. Must be called on startup. */
    public void init() {
        // Makes sure the folder exists before it is listed, so the loop below sees the stored
        // names or an empty list.
        storage.ensureFolder();
        int loaded = 0;
        for (String name : storage.listTeamNames()) {
            Team team;
            try {
                team = storage.load(name);
            } catch (Exception ex) {
                // One corrupted team file must not abort loading the rest.
                plugin.getLogger().warning("Skipping corrupted team file '" + name + "': " + ex.getMessage());
                continue;
            }
            // A null load result is skipped without a log line and is not counted in the total.
            if (team == null) continue;
            // spillEchestOverflow compares the array length after this call with the configured
            // size, so any slots still beyond that size are handled there.
            team.resizeEchest(plugin.config().echestSize());
            spillEchestOverflow(team);
            // Registered only after the overflow pass, so the team appears in both indexes at once
            // and in its final echest shape.
            register(team);
            loaded++;
        }
        // Drop alliance links that are only one-sided (the other team vanished
        // or no longer lists us).
        reconcileAlliances();
        // The count excludes files that threw or loaded as null.
        plugin.getLogger().info("Loaded " + loaded + " team(s).");
    }

    /**
     * When the configured echest size shrank, items left in the now-invisible
     * overflow slots must not vanish. Hand them to the team owner's inventory
     * when they're online, otherwise drop them at the team home. If we can't
     * safely place the items (owner offline and no home), the larger chest is
     * kept until the owner logs in.
     */
    private void spillEchestOverflow(Team team) {
        int configured = plugin.config().echestSize();
        org.bukkit.inventory.ItemStack[] items = team.echest();
        // Example: configured 27 and an array of 27 returns here with nothing done.
        if (items.length <= configured) return;

        // Gathers only real items from the slots at index configured and above; null and air
        // entries are ignored.
        java.util.List<org.bukkit.inventory.ItemStack> overflow = new java.util.ArrayList<>();
        for (int s = configured; s < items.length; s++) {
            org.bukkit.inventory.ItemStack it = items[s];
            if (it != null && !it.getType().isAir()) overflow.add(it);
        }
        // No real items beyond the limit means the chest can shrink with nothing lost; this branch
        // does not save.
        if (overflow.isEmpty()) {
            team.resizeEchest(configured);
            return;
        }

        // Bukkit.getPlayer returns null for an offline owner, which sends control to the home
        // branch or the keep-as-is branch.
        org.bukkit.entity.Player owner = org.bukkit.Bukkit.getPlayer(team.owner());
        if (owner != null) {
            org.bukkit.Location at = owner.getLocation();
            for (org.bukkit.inventory.ItemStack it : overflow) {
                // addItem returns whatever did not fit, keyed by argument index; those stacks are
                // dropped at the owner's feet, and skipped when the location has no world.
                java.util.Map<Integer, org.bukkit.inventory.ItemStack> leftover = owner.getInventory().addItem(it);
                for (org.bukkit.inventory.ItemStack rem : leftover.values()) {
                    if (at.getWorld() != null) at.getWorld().dropItem(at, rem);
                }
            }
            plugin.getLogger().info("Spilled " + overflow.size() + " overflow echest item(s) from team "
                    + team.name() + " to owner " + owner.getName() + ".");
        } else if (team.home() != null && team.home().getWorld() != null) {
            // Every overflow stack is dropped at the home location, since no player inventory is
            // available.
            org.bukkit.Location at = team.home();
            for (org.bukkit.inventory.ItemStack it : overflow) {
                at.getWorld().dropItem(at, it);
            }
            plugin.getLogger().info("Spilled " + overflow.size() + " overflow echest item(s) from team "
                    + team.name() + " at the team home (owner offline).");
        } else {
            // No safe place to put them right now (owner offline, no home).
            // Keep the larger chest so the items stay reachable until the
            // owner logs in.
            plugin.getLogger().warning("Team " + team.name() + " has " + overflow.size()
                    + " echest item(s) beyond the configured size (" + configured
                    + ") but the owner is offline and no home is set to spill them; keeping the larger chest until the owner logs in.");
            // Returns before the clearing below, so the overflow slots stay filled and the chest
            // keeps its larger size; the check runs again on the next init, including every
            // reload.
            return;
        }

        // Empties the moved slots before shrinking, so whatever the resize keeps of this array no
        // longer holds the items that were just handed out.
        for (int s = configured; s < items.length; s++) items[s] = null;
        team.resizeEchest(configured);
        // Saved at once because the items now sit in an inventory or the world; without this the
        // next load would restore them from the old file as well.
        storage.save(team);
    }

    /**
     * Removes ally entries that aren't reciprocated, so no team points at an
     * ally that doesn't point back. Called after every team is loaded, when
     * both ends are visible.
     */
    private void reconcileAlliances() {
        // Collected in a set so a team with several broken links is saved only once.
        java.util.Set<Team> dirty = new java.util.HashSet<>();
        for (Team t : byName.values()) {
            // Loops over a copy so removeAlly can change the team's ally set during the loop.
            for (String key : new java.util.HashSet<>(t.allies())) {
                Team other = byName.get(key);
                // A link is dropped when its key resolves to no team, to the team itself, or to a
                // team that does not list this one back. Example: A lists B while B lists only C,
                // so B is removed from A; B's own entry for C is judged when B is visited.
                if (other == null || other == t || !other.allies().contains(t.name())) {
                    t.removeAlly(key);
                    dirty.add(t);
                }
            }
        }
        for (Team t : dirty) storage.save(t);
        if (!dirty.isEmpty()) {
            plugin.getLogger().info("Reconciled alliances for " + dirty.size() + " team(s).");
        }
    }

    /**
     * Both indexes point at the same Team object; a member UUID already mapped to another team is
     * overwritten, so with several memberships teamOf returns the team registered last.
     */
    private void register(Team team) {
        byName.put(team.name(), team);
        for (UUID uuid : team.members().keySet()) byPlayer.put(uuid, team);
    }

    /**
     * Removes by the team's current key and current member set, so it must run before either of
     * those changes.
     */
    private void unregister(Team team) {
        byName.remove(team.name());
        for (UUID uuid : team.members().keySet()) byPlayer.remove(uuid);
    }

    public void setHomes(HomeManager homes) {
        this.homes = homes;
    }

    public void setEchests(EchestManager echests) {
        this.echests = echests;
    }

    /**
     * Exposes the storage instance created by this manager.
     */
    public TeamStorage storage() {
        return storage;
    }

    /**
     * The echest is a live view into the team data, so a player who has it
     * open must have it closed before they leave or get kicked. Otherwise
     * their open view lets items be shifted out after they lose access.
     */
    private void closeEchestIfOpen(Player player) {
        // Reads the holder of the top inventory, which is the team echest holder while that GUI is
        // open; any other open inventory is left alone.
        org.bukkit.inventory.InventoryHolder h =
                player.getOpenInventory().getTopInventory().getHolder();
        if (h instanceof com.dorrenex.echest.TeamEchestHolder) {
            player.closeInventory();
        }
    }

    /**
     * Pure cache lookup; null when the player is in no team.
     */
    public Team teamOf(UUID uuid) {
        return byPlayer.get(uuid);
    }

    public Team teamOf(Player player) {
        return byPlayer.get(player.getUniqueId());
    }

    /**
     * Lower-cases with Locale.ROOT to match the lower-case keys, so "Red" and "RED" both look up
     * "red".
     */
    public Team teamByName(String name) {
        return byName.get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * Returns the map's live values view, which reflects later registrations and removals.
     */
    public Collection<Team> teams() {
        return byName.values();
    }

    // --- creation / disband -----------------------------------------------

    public boolean create(Player owner, String name) {
        // Check order is the one-team rule, permission, length, pattern plus character check, then
        // name collision; each failure returns false before the cache or disk is touched.
        ConfigManager cfg = plugin.config();
        // With onePerPlayer off, a player may create several teams, and teamOf then reports only
        // the latest one.
        if (cfg.onePerPlayer() && teamOf(owner) != null) {
            msg(owner, "team.already-in-team", teamOf(owner));
            return false;
        }
        // Definitive permission gate — independent of any pre-check done by
        // callers.
        if (!owner.hasPermission("teamx.create")) {
            plugin.messages().send(owner, "general.no-permission", com.dorrenex.message.Placeholders.single("permission", "teamx.create"));
            return false;
        }
        // Bounds are inclusive and counted in chars; with min 3 and max 16, both "abc" and a
        // 16-char name pass.
        if (name.length() < cfg.nameMin() || name.length() > cfg.nameMax()) {
            Placeholders ph = new Placeholders().add("min", String.valueOf(cfg.nameMin()))
                    .add("max", String.valueOf(cfg.nameMax()));
            plugin.messages().send(owner, "team.name-length", ph);
            return false;
        }
        // The second condition guards against a config regex edited to allow
        // path separators or "..", since the name ends up in storage.
        if (!name.matches(cfg.nameRegex()) || !isSafeName(name)) {
            plugin.messages().send(owner, "team.name-invalid", Placeholders.single("name", cfg.nameRegex()));
            return false;
        }
        // Goes through the lower-casing lookup, so a name that differs from an existing team only
        // in case counts as taken.
        if (teamByName(name) != null) {
            plugin.messages().send(owner, "team.name-taken", Placeholders.singleUnsafe("name", name));
            return false;
        }

        // The raw name is passed for both of the first two arguments, and the echest starts at the
        // configured size.
        Team team = new Team(name, name, cfg.defaultColor(), owner.getUniqueId(), cfg.echestSize());
        // Stores the owner's current name so info and list can print it through nameOf.
        team.rememberName(owner.getUniqueId(), owner.getName());
        // Registered before the save so that a failed save can be undone with unregister alone.
        register(team);
        // Only act on creation once the team actually hit disk.
        if (!storage.save(team)) {
            // Undoing the registration removes both index entries, leaving the cache exactly as it
            // was before the call.
            unregister(team);
            plugin.messages().send(owner, "team.create-save-failed", null);
            return false;
        }
        msg(owner, "team.created", team);
        Sounds.play(owner, "team-created");
        // Tab name and nametag are updated only after a successful save.
        refreshTab(owner);
        plugin.nametags().apply(owner);
        return true;
    }

    /**
     * Rejects names containing path separators, {@code ..}, colons or
     * angle-bracket markup.
     */
    private boolean isSafeName(String name) {
        // Example: "a..b", "x/y" and "c:d" fail, while "red_team" passes; the pattern check is
        // done separately by the callers.
        return name.indexOf('/') < 0
                && name.indexOf('\\') < 0
                && !name.contains("..")
                && name.indexOf(':') < 0
                && name.indexOf('<') < 0
                && name.indexOf('>') < 0;
    }

    /**
     * Owner-only. Runtime state is torn down first, then the indexes, invites, tab names and
     * nametags, and the file is deleted last.
     */
    public boolean disband(Player owner) {
        Team team = teamOf(owner);
        if (team == null) {
            plugin.messages().send(owner, "team.not-in-team", null);
            return false;
        }
        if (!team.isOwner(owner.getUniqueId())) {
            plugin.messages().send(owner, "team.not-owner", null);
            return false;
        }
        // Clean up volatile/runtime state BEFORE removing the team.
        for (UUID uuid : team.members().keySet()) {
            Player m = Bukkit.getPlayer(uuid);
            // Cancels any pending team-home teleport for each online member.
            if (m != null) homes.cancel(m);
        }
        // Discard (don't persist) the echest, then force-close any viewers.
        echests.forget(team.name());
        echests.closeViewers(team);
        // Drop every alliance tie to/from this team.
        plugin.alliances().cleanupTeam(team);
        // Offline members are skipped here and get no message.
        for (UUID uuid : team.members().keySet()) {
            Player m = Bukkit.getPlayer(uuid);
            if (m != null) {
                // Clear the member's team-chat state before notifying.
                plugin.chat().clear(uuid);
                plugin.messages().send(m, "team.disbanded", phTeam(team));
            }
        }
        // Runs after the loops above have read the member list and before the tab refresh below,
        // so tabName finds no team for the former members and uses the no-team format.
        unregister(team);
        // Drops every pending invite that names this team, so no player can accept into it later.
        invites.entrySet().removeIf(e -> e.getValue().equals(team.name()));
        for (UUID uuid : team.members().keySet()) {
            Player m = Bukkit.getPlayer(uuid);
            if (m != null) {
                refreshTab(m);
                plugin.nametags().clear(m);
            }
        }
        plugin.nametags().removeTeam(team.name());
        // The boolean result is true once the cache is cleared, whatever the delete returns.
        storage.delete(team.name());
        return true;
    }

    // --- invites ----------------------------------------------------------

    public void invite(Player inviter, Player target) {
        // Gates run in order: the inviter is in a team, the inviter is an officer or higher, the
        // target is not already a member, the one-team rule, the size cap, then no pending invite
        // from another team.
        Team team = teamOf(inviter);
        if (team == null) {
            plugin.messages().send(inviter, "team.not-in-team", null);
            return;
        }
        if (!team.role(inviter.getUniqueId()).atLeast(Role.OFFICER)) {
            plugin.messages().send(inviter, "team.not-officer", null);
            return;
        }
        if (team.isMember(target.getUniqueId())) {
            plugin.messages().send(inviter, "team.already-member",
                    Placeholders.singleUnsafe("player", target.getName()));
            return;
        }
        if (plugin.config().onePerPlayer() && teamOf(target) != null) {
            plugin.messages().send(inviter, "team.invite-target-in-team",
                    Placeholders.singleUnsafe("player", target.getName()));
            return;
        }
        // A maxMembers of zero or less disables the cap; with max 5 and 5 members the invite is
        // refused.
        if (plugin.config().maxMembers() > 0 && team.size() >= plugin.config().maxMembers()) {
            Placeholders ph = new Placeholders().add("members", String.valueOf(team.size()))
                    .add("max", String.valueOf(plugin.config().maxMembers()));
            plugin.messages().send(inviter, "team.full", ph);
            return;
        }
        // Refuse to overwrite a pending invite from ANOTHER team.
        String existing = invites.get(target.getUniqueId());
        // An invite from the same team is simply overwritten by the put below.
        if (existing != null && !existing.equals(team.name())) {
            plugin.messages().send(inviter, "team.invite-already-pending",
                    Placeholders.singleUnsafe("player", target.getName()));
            return;
        }
        // Invites live only in memory; reload clears them and they are never saved.
        invites.put(target.getUniqueId(), team.name());
        Placeholders toSender = phTeam(team).addUnsafe("player", target.getName());
        plugin.messages().send(inviter, "team.invite-sent", toSender);
        Placeholders toTarget = phTeam(team).addUnsafe("player", inviter.getName());
        plugin.messages().send(target, "team.invite-received-from", toTarget);
        Sounds.play(target, "invite-received");
    }

    public void accept(Player player) {
        // Also fails when the invite's team key no longer resolves, which is checked next.
        String teamName = invites.get(player.getUniqueId());
        if (teamName == null) {
            plugin.messages().send(player, "team.no-invite", null);
            return;
        }
        Team team = teamByName(teamName);
        if (team == null) {
            plugin.messages().send(player, "team.no-invite", null);
            return;
        }
        // Joining must respect the one-per-player rule as well as the size cap.
        if (plugin.config().onePerPlayer() && teamOf(player) != null) {
            plugin.messages().send(player, "team.already-in-team", phTeam(teamOf(player)));
            return;
        }
        // Checked again because the team may have filled up after the invite was sent.
        if (plugin.config().maxMembers() > 0 && team.size() >= plugin.config().maxMembers()) {
            Placeholders ph = new Placeholders().add("members", String.valueOf(team.size()))
                    .add("max", String.valueOf(plugin.config().maxMembers()));
            plugin.messages().send(player, "team.full", ph);
            return;
        }
        // The invite is consumed only after every check passes, so a refused accept keeps it
        // pending.
        invites.remove(player.getUniqueId());
        team.addMember(player.getUniqueId(), Role.MEMBER);
        team.rememberName(player.getUniqueId(), player.getName());
        // register is not used here, so the new member's index entry is added by hand.
        byPlayer.put(player.getUniqueId(), team);
        storage.save(team);
        msg(player, "team.joined", team);
        // broadcast skips the joining player, who already got the joined message above.
        broadcast(team, "team.joined-broadcast", team, player);
        refreshTab(player);
        plugin.nametags().apply(player);
    }

    public void deny(Player player) {
        // remove returns the previous value, so null means there was no invite to deny.
        if (invites.remove(player.getUniqueId()) == null) {
            plugin.messages().send(player, "team.no-invite", null);
            return;
        }
        plugin.messages().send(player, "team.denied", null);
    }

    // --- membership -------------------------------------------------------

    public void leave(Player player) {
        Team team = teamOf(player);
        if (team == null) {
            plugin.messages().send(player, "team.not-in-team", null);
            return;
        }
        // The owner cannot leave and must disband instead.
        if (team.isOwner(player.getUniqueId())) {
            plugin.messages().send(player, "team.cannot-leave-owner", null);
            return;
        }
        // Closed while the player is still a member, before any membership state is removed.
        closeEchestIfOpen(player);
        team.removeMember(player.getUniqueId());
        // Drops the index entry so teamOf returns null from here on, which refreshTab below relies
        // on.
        byPlayer.remove(player.getUniqueId());
        homes.cancel(player);
        plugin.chat().clear(player.getUniqueId()); // clear the player's team-chat state
        storage.save(team);
        msg(player, "team.left", team);
        broadcast(team, "team.left-broadcast", team, player);
        refreshTab(player);
        plugin.nametags().clear(player);
    }

    public void kick(Player actor, Player target) {
        kick(actor, target.getUniqueId(), target.getName());
    }

    /**
     * Kick by UUID — lets offline targets resolve. An offline kick removes the
     * member from the team data without touching their player state.
     */
    public void kick(Player actor, java.util.UUID targetId, String targetName) {
        Team team = teamOf(actor);
        if (team == null) {
            plugin.messages().send(actor, "team.not-in-team", null);
            return;
        }
        // Self-kick is refused before membership is checked.
        if (actor.getUniqueId().equals(targetId)) {
            plugin.messages().send(actor, "team.cannot-kick-self", null);
            return;
        }
        // A non-member target is reported as not found before any rank check runs.
        if (!team.isMember(targetId)) {
            plugin.messages().send(actor, "general.player-not-found", Placeholders.single("name", targetName));
            return;
        }
        if (team.isOwner(targetId)) {
            plugin.messages().send(actor, "team.cannot-kick-owner", null);
            return;
        }
        if (!team.role(actor.getUniqueId()).atLeast(Role.OFFICER)) {
            plugin.messages().send(actor, "team.not-officer", null);
            return;
        }
        // Officers may kick only plain members, and only the owner may kick officers; an officer
        // kicking an officer stops here, while the owner kicking an officer passes.
        if (!team.role(actor.getUniqueId()).atLeast(Role.OWNER)
                && team.role(targetId).atLeast(Role.OFFICER)) {
            plugin.messages().send(actor, "team.cannot-kick-higher", null);
            return;
        }
        // Close the target's echest view (if online) before we strip them.
        org.bukkit.entity.Player target = Bukkit.getPlayer(targetId);
        if (target != null) closeEchestIfOpen(target);
        team.removeMember(targetId);
        // The kicked player's index entry is removed whether or not they are online.
        byPlayer.remove(targetId);
        if (target != null) homes.cancel(target); // cancel any pending team-home teleport
        plugin.chat().clear(targetId); // clear the target's team-chat state
        // Saved before any messages are sent, so the data change holds even if messaging fails.
        storage.save(team);
        Placeholders toActor = phTeam(team).addUnsafe("player", targetName);
        plugin.messages().send(actor, "team.kicked", toActor);
        if (target != null) {
            msg(target, "team.kicked-target", team);
            refreshTab(target);
            // Drop the live nametag for the freshly-kicked player.
            plugin.nametags().clear(target);
        } else {
            // Offline target: remove their name entry from the nametag team.
            plugin.nametags().clearEntry(targetName);
        }
    }

    // --- roles ------------------------------------------------------------

    public void promote(Player actor, Player target) {
        changeRole(actor, target.getUniqueId(), target.getName(), true);
    }

    /** Promote by UUID — accepts offline members. */
    public void promote(Player actor, java.util.UUID targetId, String targetName) {
        changeRole(actor, targetId, targetName, true);
    }

    public void demote(Player actor, Player target) {
        changeRole(actor, target.getUniqueId(), target.getName(), false);
    }

    /** Demote by UUID — accepts offline members. */
    public void demote(Player actor, java.util.UUID targetId, String targetName) {
        changeRole(actor, targetId, targetName, false);
    }

    /**
     * Owner-only. The acting owner cannot target themselves, and the target must be a member,
     * online or not.
     */
    private void changeRole(Player actor, java.util.UUID targetId, String targetName, boolean promote) {
        Team team = teamOf(actor);
        if (team == null) {
            plugin.messages().send(actor, "team.not-in-team", null);
            return;
        }
        if (!team.isOwner(actor.getUniqueId())) {
            plugin.messages().send(actor, "team.not-owner", null);
            return;
        }
        if (actor.getUniqueId().equals(targetId)) {
            plugin.messages().send(actor, promote ? "team.cannot-promote-owner" : "team.cannot-demote-self", null);
            return;
        }
        if (!team.isMember(targetId)) {
            plugin.messages().send(actor, "general.player-not-found", Placeholders.single("name", targetName));
            return;
        }
        Role current = team.role(targetId);
        // Example: promote on MEMBER gives OFFICER; promote on OFFICER gives OFFICER again, which
        // the next check reports as the current role.
        Role next = promote ? nextUp(current) : nextDown(current);
        if (next == current) {
            plugin.messages().send(actor, "team.already-role",
                    new Placeholders().addUnsafe("player", targetName).add("role", current.fallback()));
            return;
        }
        // addMember is called with an existing UUID to set the new role.
        team.addMember(targetId, next);
        // Refreshes the stored name from the name the caller supplied.
        team.rememberName(targetId, targetName);
        storage.save(team);
        Placeholders toActor = phTeam(team).addUnsafe("player", targetName).add("role", next.fallback());
        plugin.messages().send(actor, promote ? "team.promoted" : "team.demoted", toActor);
        // An offline target gets no message or sound; the change is still saved.
        Player target = Bukkit.getPlayer(targetId);
        if (target != null) {
            Placeholders toTarget = phTeam(team).add("role", next.fallback());
            plugin.messages().send(target, promote ? "team.promoted-target" : "team.demoted-target", toTarget);
            Sounds.play(target, promote ? "promoted" : "demoted");
        }
    }

    /**
     * The ladder tops out at OFFICER and never yields OWNER, so promoting cannot transfer
     * ownership.
     */
    private Role nextUp(Role r) {
        return switch (r) {
            case MEMBER -> Role.OFFICER;
            case OFFICER, OWNER -> Role.OFFICER;
        };
    }

    /**
     * The ladder bottoms out at MEMBER.
     */
    private Role nextDown(Role r) {
        return switch (r) {
            case OFFICER -> Role.MEMBER;
            case MEMBER, OWNER -> Role.MEMBER;
        };
    }

    // --- home -------------------------------------------------------------

    public void setHome(Player actor) {
        // The config gate comes first, so players outside any team also see the disabled message.
        if (!plugin.config().homeEnabled()) {
            plugin.messages().send(actor, "team.home-disabled", null);
            return;
        }
        Team team = teamOf(actor);
        if (team == null) {
            plugin.messages().send(actor, "team.not-in-team", null);
            return;
        }
        if (!team.role(actor.getUniqueId()).atLeast(Role.OFFICER)) {
            plugin.messages().send(actor, "team.not-officer", null);
            return;
        }
        // Stores the actor's current location as the team home.
        team.home(actor.getLocation());
        storage.save(team);
        msg(actor, "team.home-set", team);
    }

    /**
     * Any member may teleport; HomeManager carries out the teleport itself.
     */
    public void home(Player actor) {
        if (!plugin.config().homeEnabled()) {
            plugin.messages().send(actor, "team.home-disabled", null);
            return;
        }
        Team team = teamOf(actor);
        if (team == null) {
            plugin.messages().send(actor, "team.not-in-team", null);
            return;
        }
        if (team.home() == null) {
            plugin.messages().send(actor, "team.no-home", null);
            return;
        }
        homes.teleport(actor, team);
    }

    /** Officers+ remove the team's shared home (delhome). */
    public void delHome(Player actor) {
        if (!plugin.config().homeEnabled()) {
            plugin.messages().send(actor, "team.home-disabled", null);
            return;
        }
        Team team = teamOf(actor);
        if (team == null) {
            plugin.messages().send(actor, "team.not-in-team", null);
            return;
        }
        if (!team.role(actor.getUniqueId()).atLeast(Role.OFFICER)) {
            plugin.messages().send(actor, "team.not-officer", null);
            return;
        }
        if (team.home() == null) {
            plugin.messages().send(actor, "team.no-home", null);
            return;
        }
        // A null home is what home and info later treat as unset.
        team.home(null);
        storage.save(team);
        msg(actor, "team.home-deleted", team);
    }

    // --- echest -----------------------------------------------------------

    public void openEchest(Player actor) {
        // Any member may open it, and EchestManager handles the view.
        if (!plugin.config().echestEnabled()) {
            plugin.messages().send(actor, "team.echest-disabled", null);
            return;
        }
        Team team = teamOf(actor);
        if (team == null) {
            plugin.messages().send(actor, "team.not-in-team", null);
            return;
        }
        echests.open(actor, team);
    }

    // --- rename / color / description ------------------------------------

    public void rename(Player owner, String newName) {
        // Owner-only. It repeats create's length, pattern and character checks, with no permission
        // or one-team check.
        Team team = teamOf(owner);
        if (team == null) {
            plugin.messages().send(owner, "team.not-in-team", null);
            return;
        }
        if (!team.isOwner(owner.getUniqueId())) {
            plugin.messages().send(owner, "team.not-owner", null);
            return;
        }
        ConfigManager cfg = plugin.config();
        if (newName.length() < cfg.nameMin() || newName.length() > cfg.nameMax()) {
            Placeholders ph = new Placeholders().add("min", String.valueOf(cfg.nameMin()))
                    .add("max", String.valueOf(cfg.nameMax()));
            plugin.messages().send(owner, "team.name-length", ph);
            return;
        }
        // Enforce the regex + path-safety so an unsafe new name can never
        // reach storage.
        if (!newName.matches(cfg.nameRegex()) || !isSafeName(newName)) {
            plugin.messages().send(owner, "team.name-invalid", Placeholders.single("name", cfg.nameRegex()));
            return;
        }
        // A rename that changes only case keeps the key: "red" to "Red" gives newKey "red", which
        // equals the old key, so there is no collision check and only the display name changes.
        String newKey = newName.toLowerCase(Locale.ROOT);
        if (!newKey.equals(team.name()) && teamByName(newName) != null) {
            plugin.messages().send(owner, "team.name-taken", Placeholders.singleUnsafe("name", newName));
            return;
        }

        String oldKey = team.name();
        if (!newKey.equals(oldKey)) {
            // Preserve the echest contents under the new key, then move files.
            echests.persist(team);
            echests.forget(oldKey);
            echests.closeViewers(team);
            // byPlayer needs no change, because its entries point at this same Team object, whose
            // key changes in place.
            byName.remove(oldKey);
            team.displayName(newName);
            team.renameKey(newKey);
            byName.put(newKey, team);
            // Pending invites name the team by its key too.
            invites.replaceAll((id, name) -> name.equals(oldKey) ? newKey : name);
            // Fix ally name keys on every team that referenced the old name so
            // the reciprocal ally link doesn't silently break.
            plugin.alliances().onRename(team, oldKey, newKey);
            // Write the new file first, then remove the old one, so a crash
            // mid-rename can never lose the team.
            storage.save(team);
            // Runs only after the new file has been written.
            storage.delete(oldKey);
        } else {
            // Same key: only the display name changes and a single save follows.
            team.displayName(newName);
            storage.save(team);
        }

        msg(owner, "team.renamed", team);
        refreshTabAll(team);
        // A key change moves the nametag team; otherwise only its prefix is redrawn.
        if (!newKey.equals(oldKey)) {
            plugin.nametags().rename(oldKey, team);
        } else {
            plugin.nametags().updatePrefix(team);
        }
    }

    public void setColor(Player owner, String input) {
        Team team = teamOf(owner);
        if (team == null) {
            plugin.messages().send(owner, "team.not-in-team", null);
            return;
        }
        if (!team.isOwner(owner.getUniqueId())) {
            plugin.messages().send(owner, "team.not-owner", null);
            return;
        }
        // A null result means the input could not be parsed; a parsed value must also pass the
        // config's color rule.
        String hex = ConfigManager.parseColor(input);
        if (hex == null || !plugin.config().colorAllowed(hex)) {
            plugin.messages().send(owner, "team.color-denied", null);
            return;
        }
        team.color(hex);
        storage.save(team);
        plugin.messages().send(owner, "team.color-set", phTeam(team));
        refreshTabAll(team);
        plugin.nametags().updatePrefix(team);
    }

    public void setDescription(Player owner, String desc) {
        Team team = teamOf(owner);
        if (team == null) {
            plugin.messages().send(owner, "team.not-in-team", null);
            return;
        }
        if (!team.isOwner(owner.getUniqueId())) {
            plugin.messages().send(owner, "team.not-owner", null);
            return;
        }
        // Null becomes empty; the text is trimmed, then cut to 64 chars, so a 70-char description
        // keeps its first 64.
        String trimmed = desc == null ? "" : desc.trim();
        if (trimmed.length() > 64) trimmed = trimmed.substring(0, 64);
        team.description(trimmed);
        storage.save(team);
        plugin.messages().send(owner, "team.description-set", phTeam(team));
    }

    /**
     * Owner-only toggle for friendly fire among team members. The new value is
     * kept only if it could be persisted.
     */
    public void toggleFriendlyFire(Player owner) {
        Team team = teamOf(owner);
        if (team == null) {
            plugin.messages().send(owner, "team.not-in-team", null);
            return;
        }
        if (!team.isOwner(owner.getUniqueId())) {
            plugin.messages().send(owner, "team.not-owner", null);
            return;
        }
        // The flipped value is applied to the cached Team before the save that decides whether it
        // stays.
        boolean newValue = !team.friendlyFire();
        team.friendlyFire(newValue);
        // Only confirm the toggle once it actually hit disk; a failed save must
        // not report a state it didn't keep.
        if (!storage.save(team)) {
            team.friendlyFire(!newValue); // roll the in-memory change back
            plugin.messages().send(owner, "team.friendly-fire-save-failed", phTeam(team));
            return;
        }
        plugin.messages().send(owner, newValue ? "team.friendly-fire-on" : "team.friendly-fire-off", phTeam(team));
    }

    /**
     * Owner broadcasts a message to every online team member, rendered with the
     * configured announce format. When enabled in the config, members also see
     * a temporary boss bar. Persists nothing.
     */
    public void announce(Player owner, String message) {
        // Gates: announce enabled in config, caller in a team, caller is owner.
        if (!plugin.config().announceEnabled()) {
            plugin.messages().send(owner, "team.announce-disabled", null);
            return;
        }
        Team team = teamOf(owner);
        if (team == null) {
            plugin.messages().send(owner, "team.not-in-team", null);
            return;
        }
        if (!team.isOwner(owner.getUniqueId())) {
            plugin.messages().send(owner, "team.not-owner", null);
            return;
        }
        Placeholders ph = phTeam(team)
                .addUnsafe("player", owner.getName())
                .addUnsafe("message", message);
        Component component = plugin.messages().renderString(plugin.config().announceFormat(), ph);
        // Build the boss bar once so hiding it later targets the same instance.
        boolean bossbar = plugin.config().announceBossbar();
        // Progress 1f shows a full bar.
        BossBar bar = bossbar
                ? BossBar.bossBar(component, 1f,
                        parseBossColor(plugin.config().announceBossbarColor()),
                        BossBar.Overlay.PROGRESS)
                : null;
        // Offline members are skipped and get neither the chat line nor the bar.
        for (UUID uuid : team.members().keySet()) {
            Player m = Bukkit.getPlayer(uuid);
            if (m == null) continue;
            m.sendMessage(component);
            if (bar != null) m.showBossBar(bar);
        }
        if (bar != null) {
            // Fires once after announceBossbarSeconds times 20 ticks (for example 5 seconds is 100
            // ticks); the 20L literal makes it long arithmetic. It reads the member list as it
            // stands at that moment.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                for (UUID uuid : team.members().keySet()) {
                    Player online = Bukkit.getPlayer(uuid);
                    if (online != null) online.hideBossBar(bar);
                }
            }, plugin.config().announceBossbarSeconds() * 20L);
        }
        plugin.messages().send(owner, "team.announce-sent", phTeam(team));
    }

    /** Maps a config color name (case-insensitive) to a BossBar color, defaulting to PURPLE. */
    private BossBar.Color parseBossColor(String name) {
        // Null and unknown names fall back to PURPLE, while " red " trims and upper-cases to RED.
        if (name == null) return BossBar.Color.PURPLE;
        try {
            return BossBar.Color.valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            return BossBar.Color.PURPLE;
        }
    }

    // --- info / list ------------------------------------------------------

    public void info(CommandSender viewer, String name) {
        // A null name means the viewer's own team; for the console the UUID is null, and
        // HashMap.get(null) returns null, which leads to the usage message.
        Team team = name == null
                ? teamOf(viewer instanceof Player p ? p.getUniqueId() : null)
                : teamByName(name);
        if (team == null) {
            if (name != null) {
                // The team doesn't exist — say so instead of blaming the sender.
                plugin.messages().send(viewer, "general.unknown-team", Placeholders.singleUnsafe("name", name));
            } else if (viewer instanceof Player) {
                plugin.messages().send(viewer, "team.not-in-team", null);
            } else {
                plugin.messages().send(viewer, "general.usage", Placeholders.single("usage", "/team info <team>"));
            }
            return;
        }
        String roleLabel;
        // A role is shown only when the viewer belongs to the team being viewed; everyone else
        // sees a dash.
        if (viewer instanceof Player vp && team.isMember(vp.getUniqueId())) {
            Role r = team.role(vp.getUniqueId());
            roleLabel = r != null ? r.fallback() : "—";
        } else {
            roleLabel = "—";
        }
        // "max" prints the raw config value, so 0 appears when there is no cap.
        Placeholders ph = phTeam(team)
                .addUnsafe("owner", team.nameOf(team.owner()))
                .add("members", String.valueOf(team.size()))
                .add("max", String.valueOf(plugin.config().maxMembers()))
                .add("role", roleLabel)
                .addUnsafe("description", team.description().isEmpty() ? "—" : team.description())
                .add("color", team.color())
                .add("friendlyfire", team.friendlyFire() ? "ON" : "OFF")
                .add("home", team.home() != null ? "set" : "unset")
                .add("allies", String.valueOf(team.allies().size()));
        plugin.messages().send(viewer, "team.info", ph);
    }

    public void list(CommandSender viewer, int page, String sort, String search) {
        List<Team> all = new ArrayList<>(byName.values());
        // Search is a case-insensitive substring match on display names, not keys.
        if (search != null && !search.isEmpty()) {
            String q = search.toLowerCase(Locale.ROOT);
            all.removeIf(t -> !t.displayName().toLowerCase(Locale.ROOT).contains(q));
        }
        if (all.isEmpty()) {
            plugin.messages().send(viewer, "team.list-empty", null);
            return;
        }
        // "members" sorts by size, largest first; any other value sorts alphabetically, ignoring
        // case.
        if ("members".equals(sort)) {
            all.sort((a, b) -> Integer.compare(b.size(), a.size()));
        } else {
            all.sort((a, b) -> a.displayName().compareToIgnoreCase(b.displayName()));
        }

        int pageSize = plugin.config().listPageSize();
        int total = all.size();
        // Ceiling division: 23 teams at 10 per page gives 3 pages.
        int pages = (total + pageSize - 1) / pageSize;
        // Pages past the end clamp to the last one; for example, page 7 of 3 shows page 3.
        if (page > pages) page = pages;
        // Page 3 of 23 teams gives from 20 and to 23, so entries 20 to 22 are sent.
        int from = (page - 1) * pageSize;
        int to = Math.min(from + pageSize, total);

        plugin.messages().send(viewer, "team.list-header",
                new Placeholders().add("amount", String.valueOf(total))
                        .add("page", String.valueOf(page))
                        .add("pages", String.valueOf(pages)));
        for (int i = from; i < to; i++) {
            Team team = all.get(i);
            Placeholders ph = phTeam(team)
                    .add("members", String.valueOf(team.size()))
                    .add("max", String.valueOf(plugin.config().maxMembers()))
                    .addUnsafe("owner", team.nameOf(team.owner()));
            plugin.messages().send(viewer, "team.list-entry", ph);
        }
        // The navigation pieces are filled from their own message templates here, then passed into
        // the footer as plain placeholders.
        String prevRaw = page > 1
                ? plugin.messages().fill(plugin.messages().raw("team.list-nav-prev"),
                        Placeholders.single("page", String.valueOf(page - 1)))
                : plugin.messages().raw("team.list-nav-disabled-prev");
        String nextRaw = page < pages
                ? plugin.messages().fill(plugin.messages().raw("team.list-nav-next"),
                        Placeholders.single("page", String.valueOf(page + 1)))
                : plugin.messages().raw("team.list-nav-disabled-next");
        Placeholders footerPh = new Placeholders()
                .add("page", String.valueOf(page))
                .add("pages", String.valueOf(pages))
                .add("prev", prevRaw)
                .add("next", nextRaw);
        plugin.messages().send(viewer, "team.list-footer", footerPh);
    }

    // --- tab --------------------------------------------------------------

    /**
     * Renders the tab list name for a player from scratch. Built on demand
     * (not cached).
     */
    public Component tabName(Player player) {
        // Reads the team and role on each call, so it always reflects the current cache.
        ConfigManager cfg = plugin.config();
        Team team = teamOf(player);
        Placeholders ph = new Placeholders().addUnsafe("player", player.getName());
        String template;
        if (team != null) {
            ph.addUnsafe("team", team.displayName())
                    .add("team_color", "<color:" + team.color() + ">")
                    .add("role", team.role(player.getUniqueId()).fallback());
            template = cfg.tabFormat();
        } else {
            template = cfg.noTeamFormat();
        }
        return plugin.messages().renderString(template, ph);
    }

    /** Applies the formatted name (or the plain name when disabled) to one player's tab list entry. */
    public void refreshTab(Player player) {
        // When tab formatting is disabled, the plain player name is restored instead.
        if (plugin.config().tabEnabled()) {
            player.playerListName(tabName(player));
        } else {
            player.playerListName(Component.text(player.getName()));
        }
    }

    public void refreshTabAll(Team team) {
        // Only online members need a refresh.
        for (UUID uuid : team.members().keySet()) {
            Player m = Bukkit.getPlayer(uuid);
            if (m != null) refreshTab(m);
        }
    }

    public void refreshTabAll() {
        for (Player p : Bukkit.getOnlinePlayers()) refreshTab(p);
    }

    // --- reload -----------------------------------------------------------

    public boolean save(Team team) {
        // Returns the storage result so callers can react to a failed write.
        return storage.save(team);
    }

    /** Reloads team data from disk and reapplies tab formatting. */
    public void reload() {
        // Every cache and pending invite is dropped and rebuilt by init, which creates new Team
        // objects, so references held elsewhere no longer match the cache.
        storage.reloadFolder();
        storage.ensureFolder();
        byName.clear();
        byPlayer.clear();
        invites.clear();
        init();
        // Tab names are refreshed for every online player, including those no longer in a team.
        refreshTabAll();
    }

    // --- helpers ----------------------------------------------------------

    private void msg(Player player, String key, Team team) {
        // A null team sends the message with no placeholders.
        plugin.messages().send(player, key, team == null ? null : phTeam(team));
    }

    /**
     * Placeholders come from source and recipients from team's members; the subject is always
     * skipped, and offline members are skipped too.
     */
    public void broadcast(Team team, String key, Team source, Player subject) {
        Placeholders ph = phTeam(source).addUnsafe("player", subject.getName());
        for (UUID uuid : team.members().keySet()) {
            if (uuid.equals(subject.getUniqueId())) continue;
            Player m = Bukkit.getPlayer(uuid);
            if (m != null) plugin.messages().send(m, key, ph);
        }
    }

    /**
     * A null team yields an empty Placeholders, so callers can chain add calls either way.
     */
    public Placeholders phTeam(Team team) {
        Placeholders ph = new Placeholders();
        if (team != null) {
            ph.addUnsafe("team", team.displayName());
            ph.add("team_color", "<color:" + team.color() + ">");
        }
        return ph;
    }

    /** Exposes the pending-invite table (invited uuid -> team name). */
    public Map<UUID, String> invites() {
        // Returns the backing map itself, so changes made by callers act on the pending invites
        // directly.
        return invites;
    }
}
