package com.dorrenex.ally;

import com.dorrenex.Sounds;
import com.dorrenex.TeamX;
import com.dorrenex.message.Placeholders;
import com.dorrenex.team.Team;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Inter-team alliances. {@link #areAllied} reports whether two teams are allies.
 * Alliances are stored on each team ({@link Team#allies()}) so they persist.
 *
 * <p>Request flow: the proposing team's owner requests, the target team's owner
 * accepts/denies. Teams may break an alliance unilaterally. Pending requests are
 * held in memory only; accepted alliances are persisted.
 */
public final class AllianceManager {

    private final TeamX plugin;
    /** Pending requests: target team (lowercase) -> set of requesting team names (lowercase). */
    private final Map<String, Set<String>> incoming = new HashMap<>();

    public AllianceManager(TeamX plugin) {
        this.plugin = plugin;
    }

    // ---- Public query -----------------------------------------------------

    /** True if the two teams have an alliance (either side recorded it). */
    public boolean areAllied(Team a, Team b) {
        if (a == null || b == null) return false;
        // Either side counts, so an alliance recorded on only one team still reads as allied.
        return a.isAlly(b.name()) || b.isAlly(a.name());
    }

    // ---- Mutations --------------------------------------------------------

    public void request(Player owner, String targetName) {
        // Checks run in this order: allies enabled, sender in a team, sender is owner, target
        // exists, not self, not already allied, no duplicate request, then free slots on both
        // sides.
        if (!plugin.config().alliesEnabled()) {
            plugin.messages().send(owner, "team.ally-disabled", null);
            return;
        }
        Team team = plugin.teams().teamOf(owner);
        if (team == null) { plugin.messages().send(owner, "team.not-in-team", null); return; }
        if (!team.isOwner(owner.getUniqueId())) {
            plugin.messages().send(owner, "team.not-owner", null);
            return;
        }
        Team target = plugin.teams().teamByName(targetName);
        if (target == null) {
            plugin.messages().send(owner, "general.unknown-team", Placeholders.singleUnsafe("name", targetName));
            return;
        }
        if (target.name().equals(team.name())) { plugin.messages().send(owner, "team.ally-self", null); return; }
        if (team.isAlly(target.name())) {
            plugin.messages().send(owner, "team.ally-already", plugin.teams().phTeam(target));
            return;
        }
        Set<String> reqs = incoming.get(target.name());
        // Only this direction is checked. A request already sent by the target to this team does
        // not block it.
        if (reqs != null && reqs.contains(team.name())) {
            plugin.messages().send(owner, "team.ally-request-pending", plugin.teams().phTeam(target));
            return;
        }
        // Slots are checked here and again on accept, because allies may be added in between.
        if (!hasAllySlot(team)) {
            plugin.messages().send(owner, "team.ally-full-self", plugin.teams().phTeam(team));
            return;
        }
        if (!hasAllySlot(target)) {
            plugin.messages().send(owner, "team.ally-full-other", plugin.teams().phTeam(target));
            return;
        }

        // Kept under the target's name until accept, deny, reload, or team cleanup removes it.
        incoming.computeIfAbsent(target.name(), k -> new HashSet<>()).add(team.name());
        plugin.messages().send(owner, "team.ally-request-sent", plugin.teams().phTeam(target));
        notifyOwner(target, "team.ally-request-received", plugin.teams().phTeam(team), owner.getName(), "ally-request-received");
    }

    public void accept(Player owner, String requesterName) {
        // With exactly one pending request, requesterName may be null or empty.
        if (!plugin.config().alliesEnabled()) {
            plugin.messages().send(owner, "team.ally-disabled", null);
            return;
        }
        Team team = plugin.teams().teamOf(owner);
        if (team == null) { plugin.messages().send(owner, "team.not-in-team", null); return; }
        if (!team.isOwner(owner.getUniqueId())) {
            plugin.messages().send(owner, "team.not-owner", null);
            return;
        }
        // With several pending requests the owner must name one.
        Set<String> reqs = incoming.get(team.name());
        if (reqs != null && reqs.size() > 1 && (requesterName == null || requesterName.isEmpty())) {
            plugin.messages().send(owner, "team.ally-multiple-pending", null);
            return;
        }
        // resolvePending returns null when reqs is null or empty, so reqs is non-null past this
        // check.
        String key = resolvePending(team, requesterName);
        if (key == null) {
            plugin.messages().send(owner, "team.ally-no-request", null);
            return;
        }
        Team requester = plugin.teams().teamByName(key);
        // The requesting team no longer exists under that key, so its request is dropped.
        if (requester == null) {
            if (reqs != null) reqs.remove(key);
            plugin.messages().send(owner, "team.ally-no-request", null);
            return;
        }
        if (team.isAlly(requester.name())) {
            if (reqs != null) reqs.remove(key);
            plugin.messages().send(owner, "team.ally-already", plugin.teams().phTeam(requester));
            return;
        }
        if (!hasAllySlot(team)) {
            plugin.messages().send(owner, "team.ally-full-self", plugin.teams().phTeam(team));
            return;
        }
        if (!hasAllySlot(requester)) {
            plugin.messages().send(owner, "team.ally-full-other", plugin.teams().phTeam(requester));
            return;
        }

        // Recorded on both teams so either side's list shows the alliance.
        team.addAlly(requester.name());
        requester.addAlly(team.name());
        // When the first save fails, the second is not attempted.
        if (!plugin.teams().save(team) || !plugin.teams().save(requester)) {
            // Undo the in-memory change and keep the request so it can be retried.
            team.removeAlly(requester.name());
            requester.removeAlly(team.name());
            plugin.messages().send(owner, "team.ally-save-failed", plugin.teams().phTeam(requester));
            notifyOwner(requester, "team.ally-save-failed-by", plugin.teams().phTeam(team), owner.getName());
            return;
        }
        // Removed only after both saves succeed.
        reqs.remove(key);
        plugin.messages().send(owner, "team.ally-accepted", plugin.teams().phTeam(requester));
        Sounds.play(owner, "ally-accepted");
        notifyOwner(requester, "team.ally-accepted-by", plugin.teams().phTeam(team), owner.getName(), "ally-accepted");
    }

    public void deny(Player owner, String requesterName) {
        // Deny does not check alliesEnabled, so pending requests can still be cleared while allies
        // are disabled.
        Team team = plugin.teams().teamOf(owner);
        if (team == null) { plugin.messages().send(owner, "team.not-in-team", null); return; }
        if (!team.isOwner(owner.getUniqueId())) {
            plugin.messages().send(owner, "team.not-owner", null);
            return;
        }
        // With several pending requests the owner must name one.
        Set<String> reqs = incoming.get(team.name());
        if (reqs != null && reqs.size() > 1 && (requesterName == null || requesterName.isEmpty())) {
            plugin.messages().send(owner, "team.ally-multiple-pending", null);
            return;
        }
        String key = resolvePending(team, requesterName);
        if (key == null) {
            plugin.messages().send(owner, "team.ally-no-request", null);
            return;
        }
        // Dropped before the lookup, so a request from a disbanded team is still cleared.
        if (reqs != null) reqs.remove(key);
        // Show the real team name when it still exists, else the stored reference.
        Team requester = plugin.teams().teamByName(key);
        Placeholders ph = requester != null ? plugin.teams().phTeam(requester) : phKey(key);
        plugin.messages().send(owner, "team.ally-denied", ph);
        if (requester != null) {
            notifyOwner(requester, "team.ally-denied-by", plugin.teams().phTeam(team), owner.getName());
        }
    }

    /**
     * Breaks an alliance. {@code allyName} may be the name of an active alliance
     * (present or stored) — removing it works even if the team no longer exists.
     */
    public void breakAlliance(Player owner, String allyName) {
        Team team = plugin.teams().teamOf(owner);
        if (team == null) { plugin.messages().send(owner, "team.not-in-team", null); return; }
        if (!team.isOwner(owner.getUniqueId())) {
            plugin.messages().send(owner, "team.not-owner", null);
            return;
        }
        Team ally = plugin.teams().teamByName(allyName);
        if (ally == null) {
            // The ally may have been disbanded while still stored as a key; allow
            // cleaning it up so it does not linger in the alliance list.
            String key = allyName.toLowerCase(Locale.ROOT);
            // removeAlly reports whether the key was present. On a failed save it is re-added so
            // memory stays as before.
            if (team.removeAlly(key)) {
                if (!plugin.teams().save(team)) {
                    team.addAlly(key);
                    plugin.messages().send(owner, "team.ally-save-failed", phKey(key));
                    return;
                }
                plugin.messages().send(owner, "team.ally-broken", phKey(key));
            } else {
                plugin.messages().send(owner, "team.ally-not-allied", Placeholders.singleUnsafe("name", allyName));
            }
            return;
        }
        if (!team.isAlly(ally.name())) {
            plugin.messages().send(owner, "team.ally-not-allied", Placeholders.singleUnsafe("name", allyName));
            return;
        }
        // Removed from both sides. The ally's owner is told only when online.
        team.removeAlly(ally.name());
        ally.removeAlly(team.name());
        if (!plugin.teams().save(team) || !plugin.teams().save(ally)) {
            team.addAlly(ally.name());
            ally.addAlly(team.name());
            plugin.messages().send(owner, "team.ally-save-failed", plugin.teams().phTeam(ally));
            return;
        }
        plugin.messages().send(owner, "team.ally-broken", plugin.teams().phTeam(ally));
        notifyOwner(ally, "team.ally-broken-by", plugin.teams().phTeam(team), owner.getName());
    }

    public void list(Player owner) {
        // Any member may list alliances, not only the owner.
        Team team = plugin.teams().teamOf(owner);
        if (team == null) { plugin.messages().send(owner, "team.not-in-team", null); return; }

        Set<String> reqs = incoming.get(team.name());
        boolean hasPending = reqs != null && !reqs.isEmpty();
        // Stale ally keys count as non-empty here, so the header can print with no entries under
        // it.
        if (team.allies().isEmpty() && !hasPending) {
            plugin.messages().send(owner, "team.ally-list-empty", plugin.teams().phTeam(team));
            return;
        }

        plugin.messages().send(owner, "team.ally-list-header", plugin.teams().phTeam(team));
        for (String allyKey : team.allies()) {
            // May be a stored-only key whose team was disbanded — skip it.
            Team ally = plugin.teams().teamByName(allyKey);
            if (ally == null) continue;
            plugin.messages().send(owner, "team.ally-list-entry", plugin.teams().phTeam(ally));
        }
        if (hasPending) {
            plugin.messages().send(owner, "team.ally-pending-header", plugin.teams().phTeam(team));
            for (String r : reqs) {
                Team requester = plugin.teams().teamByName(r);
                Placeholders ph = requester != null ? plugin.teams().phTeam(requester) : phKey(r);
                plugin.messages().send(owner, "team.ally-pending-entry", ph);
            }
        }
    }

    // ---- Team lifecycle hooks ---------------------------------------------

    /** Removes all alliances and pending requests involving {@code team}. */
    public void cleanupTeam(Team team) {
        // Drops requests addressed to the team. The loop at the end drops the requests it sent.
        incoming.remove(team.name());
        for (String allyKey : team.allies()) {
            Team ally = plugin.teams().teamByName(allyKey);
            // Only allies that still exist and still list this team are changed and saved.
            if (ally != null && ally.removeAlly(team.name())) {
                plugin.teams().save(ally);
            }
        }
        for (Set<String> reqs : incoming.values()) {
            reqs.remove(team.name());
        }
    }

    /** Re-keys ally references and pending requests after a team rename. */
    public void onRename(Team team, String oldKey, String newKey) {
        // Ally teams still store this team under oldKey. Each one found is re-keyed and saved.
        for (String allyKey : team.allies()) {
            Team ally = plugin.teams().teamByName(allyKey);
            if (ally != null && ally.removeAlly(oldKey)) {
                ally.addAlly(newKey);
                plugin.teams().save(ally);
            }
        }
        Set<String> reqsForOld = incoming.remove(oldKey);
        // An empty set is not carried over.
        if (reqsForOld != null && !reqsForOld.isEmpty()) {
            // Move requests addressed to the old name over to the new one.
            incoming.put(newKey, reqsForOld);
        }
        // Re-key requests sent by the renamed team.
        for (Set<String> reqs : incoming.values()) {
            // Runs after the move, so it also covers the set now stored under newKey.
            if (reqs.remove(oldKey)) reqs.add(newKey);
        }
    }

    // ---- Helpers ----------------------------------------------------------

    private boolean hasAllySlot(Team team) {
        // max <= 0 means no limit. With max 3, a team with 3 allies has no free slot.
        int max = plugin.config().alliesMax();
        return max <= 0 || team.allies().size() < max;
    }

    /**
     * Resolves which pending request to act on. With a name, only that exact
     * pending team qualifies — a non-pending name is rejected rather than
     * silently replaced with some other request. Without a name, auto-selects
     * only when exactly one request is pending; otherwise returns null so the
     * caller can tell the owner to name one.
     */
    private String resolvePending(Team team, String name) {
        Set<String> reqs = incoming.get(team.name());
        if (reqs == null || reqs.isEmpty()) return null;
        if (name != null && !name.isEmpty()) {
            // Lowercased so the lookup does not depend on the case the owner typed.
            String key = name.toLowerCase(Locale.ROOT);
            return reqs.contains(key) ? key : null;
        }
        // With two or more pending and no name this returns null. Callers test that case first to
        // show a specific message.
        return reqs.size() == 1 ? reqs.iterator().next() : null;
    }

    private void notifyOwner(Team team, String key, Placeholders ph, String actorName) {
        notifyOwner(team, key, ph, actorName, null);
    }

    private void notifyOwner(Team team, String key, Placeholders ph, String actorName, String soundKey) {
        // Only online owners are notified. Nothing is queued for owners who are offline.
        Player owner = Bukkit.getPlayer(team.owner());
        if (owner != null && owner.isOnline()) {
            // Copied so adding the player placeholder leaves the caller's placeholders unchanged.
            plugin.messages().send(owner, key, ph.copy().addUnsafe("player", actorName));
            if (soundKey != null) Sounds.play(owner, soundKey);
        }
    }

    /** Placeholders for a team known only by its stored name key. */
    private Placeholders phKey(String key) {
        // No team color is known for a stored key, so white is used.
        return new Placeholders()
                .addUnsafe("team", key)
                .add("team_color", "<white>");
    }

    /** Drops all in-memory pending requests (used on reload). */
    public void clearPending() {
        incoming.clear();
    }

    /**
     * Returns the live map, not a copy, so changes affect pending requests.
     */
    public Map<String, Set<String>> incoming() {
        return incoming;
    }
}
