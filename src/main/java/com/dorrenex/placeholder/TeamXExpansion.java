/*
 * Answers PlaceholderAPI requests with data about the requesting player's team: each request looks
 * up that player's team once and maps the lowercased parameter to a string, with fixed fallbacks
 * when the player has no team.
 */
package com.dorrenex.placeholder;

import com.dorrenex.TeamX;
import com.dorrenex.team.Team;

import java.util.Locale;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * PlaceholderAPI bridge exposed under the <code>%teamx_*%</code> identifier.
 */
public final class TeamXExpansion extends PlaceholderExpansion {

    /**
     * Supplies the team lookup and the version reported to PlaceholderAPI.
     */
    private final TeamX plugin;

    public TeamXExpansion(TeamX plugin) {
        this.plugin = plugin;
    }

    @Override public @NotNull String getIdentifier() { return "teamx"; }
    @Override public @NotNull String getAuthor()     { return "TeamX"; }
    @Override public @NotNull String getVersion()    { return plugin.getPluginMeta().getVersion(); }
    /**
     * Returning true keeps this expansion registered when PlaceholderAPI reloads.
     */
    @Override public boolean persist() { return true; }

    @Override
    public @Nullable String onPlaceholderRequest(Player player, @NotNull String params) {
        if (player == null) return "";
        Team team = plugin.teams().teamOf(player);
        // Lowercasing with Locale.ROOT makes "NAME" and "name" match; any unknown parameter yields
        // an empty string.
        return switch (params.toLowerCase(Locale.ROOT)) {
            case "name" -> team == null ? "" : team.name();
            // An empty parameter is treated like "team" and returns the display name.
            case "", "team" -> team == null ? "" : team.displayName();
            case "color" -> team == null ? "" : "&" + team.color();
            // For colour #55ffff and display name Alpha this yields "&#55ffff[Alpha]&r " with a trailing
            // space.
            case "prefix", "tag" -> team == null ? "" : "&" + team.color() + "[" + team.displayName() + "]&r ";
            case "role" -> team == null ? "" : team.role(player.getUniqueId()).fallback();
            case "owner" -> team == null ? "" : team.nameOf(team.owner());
            // Without a team this returns "0" rather than the empty string the text cases use.
            case "members" -> team == null ? "0" : String.valueOf(team.size());
            case "has_team", "inteam" -> team == null ? "no" : "yes";
            default -> "";
        };
    }
}
