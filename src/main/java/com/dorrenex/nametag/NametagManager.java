package com.dorrenex.nametag;

import com.dorrenex.TeamX;
import com.dorrenex.message.Placeholders;
import com.dorrenex.team.Team;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Scoreboard;

/**
 * Maintains a Bukkit scoreboard team per in-plugin team and assigns each online player to it,
 * so TeamX displays its own nametag prefix above heads. The Bukkit team names are generated
 * from a prefix and a counter.
 */
public final class NametagManager {

    private static final String SB_PREFIX = "teamx_";
    private final TeamX plugin;
    private final Map<String, String> sbNames = new HashMap<>(); // team name -> bukkit team name
    private int counter = 0;

    public NametagManager(TeamX plugin) {
        this.plugin = plugin;
    }

    private Scoreboard board() {
        return Bukkit.getScoreboardManager() == null ? null : Bukkit.getScoreboardManager().getMainScoreboard();
    }

    /** Synchronises a single player's nametag with their current team membership. */
    public void apply(Player player) {
        // When the tab plugin is present, nametags are left entirely to it.
        if (plugin.tabPluginPresent()) return;
        if (!plugin.config().nametagEnabled()) return;
        Scoreboard board = board();
        if (board == null) return;

        // Always remove the player from any TeamX-managed team first so a team change
        // doesn't leave residual prefixes.
        removeFromTeamx(player, board);

        Team team = plugin.teams().teamOf(player);
        if (team == null) return;
        org.bukkit.scoreboard.Team sb = ensure(board, team);
        // Scoreboard entries are keyed by player name, not UUID.
        if (sb != null) sb.addEntry(player.getName());
    }

    /** Reapplies nametags to every online player. */
    public void applyAll() {
        if (plugin.tabPluginPresent()) return;
        if (!plugin.config().nametagEnabled()) return;
        for (Player p : Bukkit.getOnlinePlayers()) apply(p);
    }

    /** Removes a player from any TeamX-managed nametag team. */
    public void clear(Player player) {
        Scoreboard board = board();
        if (board == null) return;
        removeFromTeamx(player, board);
    }

    /** Removes an arbitrary entry (online or offline player) from every TeamX-managed nametag team. */
    public void clearEntry(String entryName) {
        Scoreboard board = board();
        if (board == null) return;
        for (org.bukkit.scoreboard.Team t : board.getTeams()) {
            // Only teams carrying SB_PREFIX are touched; other plugins' teams keep their entries.
            if (!t.getName().startsWith(SB_PREFIX)) continue;
            if (t.hasEntry(entryName)) t.removeEntry(entryName);
        }
    }

    /** Called after prefix changes (color or display name). Updates the colour output. */
    public void updatePrefix(Team team) {
        if (plugin.tabPluginPresent()) return;
        if (!plugin.config().nametagEnabled()) return;
        Scoreboard board = board();
        if (board == null) return;
        // Only updates a team that ensure() has already registered; otherwise the prefix is set
        // when the first member is applied.
        String name = sbNames.get(team.name());
        if (name == null) return;
        org.bukkit.scoreboard.Team sb = board.getTeam(name);
        if (sb != null) setPrefix(sb, team);
    }

    /**
     * Called after a team rename. Removes the old Bukkit team (by its generated name)
     * and reapplies every online member so the nametag follows the renamed team.
     */
    public void rename(String oldKey, Team team) {
        if (plugin.tabPluginPresent()) return;
        if (!plugin.config().nametagEnabled()) return;
        Scoreboard board = board();
        if (board == null) return;
        // The mapping is keyed by team name, so the old key is dropped here and apply() registers
        // a fresh Bukkit team under the new name.
        String oldName = sbNames.remove(oldKey);
        if (oldName != null) {
            org.bukkit.scoreboard.Team old = board.getTeam(oldName);
            if (old != null) old.unregister();
        }
        for (UUID id : team.members().keySet()) {
            Player m = Bukkit.getPlayer(id);
            if (m != null) apply(m);
        }
    }

    /** Removes the scoreboard entry for a team that was disbanded. */
    public void removeTeam(String teamKey) {
        // No enabled or tab-plugin checks here, so disbanding still cleans up after nametags were
        // switched off.
        Scoreboard board = board();
        if (board == null) return;
        String name = sbNames.remove(teamKey);
        if (name != null) {
            org.bukkit.scoreboard.Team sb = board.getTeam(name);
            if (sb != null) sb.unregister();
        }
    }

    /** Drops every TeamX-managed scoreboard team and reapplies every nametag. */
    public void refresh() {
        if (plugin.tabPluginPresent()) return;
        Scoreboard board = board();
        if (board == null) return;
        // Iterates over a copy so unregistering does not alter the collection being walked.
        for (org.bukkit.scoreboard.Team t : new ArrayList<>(board.getTeams())) {
            if (t.getName().startsWith(SB_PREFIX)) t.unregister();
        }
        sbNames.clear();
        // Resetting is fine because generateName() skips names that are still registered.
        counter = 0;
        applyAll();
    }

    // --- internal helpers ---

    private void removeFromTeamx(Player player, Scoreboard board) {
        String entry = player.getName();
        for (org.bukkit.scoreboard.Team t : board.getTeams()) {
            if (!t.getName().startsWith(SB_PREFIX)) continue;
            if (t.hasEntry(entry)) t.removeEntry(entry);
        }
    }

    private org.bukkit.scoreboard.Team ensure(Scoreboard board, Team team) {
        String name = sbNames.get(team.name());
        // A mapped name whose Bukkit team is gone, for example unregistered elsewhere, gets a new
        // team and a new mapping.
        org.bukkit.scoreboard.Team sb = name == null ? null : board.getTeam(name);
        if (sb == null) {
            sb = board.registerNewTeam(generateName(board));
            sbNames.put(team.name(), sb.getName());
        }
        // The prefix is rewritten on every apply, not only when the team is first created.
        setPrefix(sb, team);
        return sb;
    }

    private String generateName(Scoreboard board) {
        String name;
        do {
            // E.g. with counter at 0 and teamx_0 already taken, this yields teamx_1 and leaves the
            // counter at 2.
            name = SB_PREFIX + (counter++);
        } while (board.getTeam(name) != null);
        return name;
    }

    private void setPrefix(org.bukkit.scoreboard.Team sb, Team team) {
        Placeholders ph = plugin.teams().phTeam(team);
        Component prefix = plugin.messages().renderString(plugin.config().nametagFormat(), ph);
        sb.prefix(prefix);
    }
}
