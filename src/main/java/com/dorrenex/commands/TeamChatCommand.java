/*
 * Runs /teamchat for players with the teamx.team permission. With no arguments it reports whether
 * team chat is on; with "on" or "off" it sets a per-player flag kept by TeamManager. Reply texts
 * come from the config manager by key. Turning chat on requires membership in a team, while
 * turning it off does not, so a player who has left their team can still switch it off. Tab
 * completion offers the two modes.
 */
package com.dorrenex.commands;

import com.dorrenex.TeamX;
import com.dorrenex.managers.TeamManager;
import com.dorrenex.models.Team;
import com.dorrenex.utils.MessageUtil;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public final class TeamChatCommand implements CommandExecutor, TabCompleter
{
    private final TeamX plugin;
    private final TeamManager teamManager;

    public TeamChatCommand(TeamX plugin)
    {
        this.plugin = plugin;
        this.teamManager = plugin.getTeamManager();
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command,
                             @NotNull String label, @NotNull String[] args)
    {
        // Console and command blocks are refused because the flag is stored per Player.
        if (!(sender instanceof Player player))
        {
            MessageUtil.send(sender, MessageUtil.ERR_PLAYER_ONLY);
            return true;
        }
        if (!player.hasPermission("teamx.team"))
        {
            MessageUtil.send(player, MessageUtil.ERR_NO_PERMISSION);
            return true;
        }

        // The status reply reads the stored flag only and does not check team membership.
        if (args.length == 0)
        {
            boolean on = teamManager.isTeamChatEnabled(player);
            MessageUtil.send(player, plugin.getConfigManager().getMessage(
                on ? "teamchat-status-on" : "teamchat-status-off"));
            return true;
        }

        String mode = args[0].toLowerCase(Locale.ROOT);
        // Matching ignores case, so "ON" works, and any arguments after the first are ignored.
        if (!mode.equals("on") && !mode.equals("off"))
        {
            MessageUtil.send(player, "<red>Usage: <yellow>/teamchat on</yellow> or <yellow>/teamchat off");
            return true;
        }

        if (mode.equals("on"))
        {
            // The team is looked up only when enabling, both to refuse players with no team and to
            // put the team name into the enabled message.
            Team team = teamManager.getTeamByPlayer(player);
            if (team == null)
            {
                MessageUtil.send(player, plugin.getConfigManager().getMessage("teamchat-no-team"));
                return true;
            }
            // Repeating "on" sends its own message instead of setting the flag again.
            if (teamManager.isTeamChatEnabled(player))
            {
                MessageUtil.send(player, plugin.getConfigManager().getMessage("teamchat-already-on"));
                return true;
            }
            teamManager.setTeamChatEnabled(player, true);
            MessageUtil.send(player, plugin.getConfigManager().getMessage(
                "teamchat-enabled", Map.of("team", team.getName())));
            return true;
        }

        // Disabling while already off is reported the same way, leaving the flag untouched.
        if (!teamManager.isTeamChatEnabled(player))
        {
            MessageUtil.send(player, plugin.getConfigManager().getMessage("teamchat-already-off"));
            return true;
        }
        teamManager.setTeamChatEnabled(player, false);
        MessageUtil.send(player, plugin.getConfigManager().getMessage("teamchat-disabled"));
        return true;
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command,
                                      @NotNull String alias, @NotNull String[] args)
    {
        // Only the first argument gets suggestions, matched case-insensitively by prefix; later
        // arguments get an empty list.
        if (args.length == 1)
        {
            return List.of("on", "off").stream()
                .filter(s -> s.startsWith(args[0].toLowerCase(Locale.ROOT)))
                .toList();
        }
        return List.of();
    }
}
