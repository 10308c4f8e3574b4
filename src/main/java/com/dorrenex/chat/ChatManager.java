/*
 * Keeps the set of players who have switched on team-only chat and delivers team-chat lines. The
 * set is concurrent, so lookups and updates from several threads do not need extra locking. toggle
 * checks the config and team membership before flipping a player's entry. send finds the sender's
 * team and hands off to sendToTeam, which renders the configured format once and sends it to each
 * online member.
 */
package com.dorrenex.chat;

import com.dorrenex.TeamX;
import com.dorrenex.message.Placeholders;
import com.dorrenex.team.Team;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/** Team chat and its per-player toggled mode. */
public final class ChatManager {

    private final TeamX plugin;
    /**
     * Holds a UUID only while that player's team-only mode is on, so a missing entry means off.
     */
    private final Set<UUID> toggled = ConcurrentHashMap.newKeySet();

    public ChatManager(TeamX plugin) {
        this.plugin = plugin;
    }

    public boolean isToggled(UUID uuid) {
        return toggled.contains(uuid);
    }

    /** Toggles team-only chat for the player. */
    public boolean toggle(Player player) {
        // Returns false whenever the mode could not be changed, and true when it was switched
        // either way.
        if (!plugin.config().chatToggleable()) {
            plugin.messages().send(player, "team.chat-toggle-disabled", null);
            return false;
        }
        if (plugin.teams().teamOf(player) == null) {
            // A player with no team loses any leftover entry here, so the mode cannot stay on once
            // they are out of a team.
            toggled.remove(player.getUniqueId());
            plugin.messages().send(player, "team.chat-no-team", null);
            return false;
        }
        // Set.add returns true only when the UUID was absent, so this branch turns the mode on;
        // otherwise the entry already existed and is removed below.
        if (toggled.add(player.getUniqueId())) {
            plugin.messages().send(player, "team.chat-toggled-on", plugin.teams()
                    .phTeam(plugin.teams().teamOf(player)));
            return true;
        }
        toggled.remove(player.getUniqueId());
        plugin.messages().send(player, "team.chat-toggled-off", null);
        return true;
    }

    /** Sends a team-chat message to the sender's team. */
    public void send(Player sender, String message) {
        Team team = plugin.teams().teamOf(sender);
        if (team == null) {
            plugin.messages().send(sender, "team.chat-no-team", null);
            return;
        }
        sendToTeam(sender, team, message);
    }

    /** Delivers a team-chat line to all online members of {@code team}. */
    public void sendToTeam(Player sender, Team team, String message) {
        // The sender's own membership is not checked here; send does that before calling in.
        Placeholders ph = plugin.teams().phTeam(team)
                .addUnsafe("player", sender.getName())
                .addUnsafe("message", message);
        Component component = plugin.messages().renderString(plugin.config().chatFormat(), ph);
        // The component is built once and reused for every recipient; members whose getPlayer
        // lookup returns null, because they are offline, are skipped.
        for (UUID uuid : team.members().keySet()) {
            Player m = Bukkit.getPlayer(uuid);
            if (m != null) m.sendMessage(component);
        }
    }

    /** Resets the player's toggle state. */
    public void clear(UUID uuid) {
        toggled.remove(uuid);
    }
}
