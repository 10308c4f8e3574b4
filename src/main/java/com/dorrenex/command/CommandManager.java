package com.dorrenex.command;

import com.dorrenex.TeamX;
import com.dorrenex.command.commands.TeamChatCommand;
import com.dorrenex.command.commands.TeamCommand;
import com.dorrenex.commands.TeamAdminCommand;
import com.dorrenex.commands.TeamXCommand;

import org.bukkit.command.CommandExecutor;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;

/** Binds the commands declared in plugin.yml to their executors and tab completers. */
public final class CommandManager {

    private final TeamX plugin;

    public CommandManager(TeamX plugin) {
        this.plugin = plugin;
    }

    public void registerAll() {
        TeamCommand team = new TeamCommand(plugin);
        bind("team", team, team);
        TeamChatCommand tc = new TeamChatCommand(plugin);
        bind("tc", tc, tc);

        // The managers generation's commands read their managers in their constructors.
        com.dorrenex.commands.TeamChatCommand teamChat = new com.dorrenex.commands.TeamChatCommand(plugin);
        bind("teamchat", teamChat, teamChat);
        TeamAdminCommand teamAdmin = new TeamAdminCommand(plugin);
        bind("teamadmin", teamAdmin, teamAdmin);
        // One instance serves /teamx and its GUI shortcuts; it tells them apart by name or label.
        TeamXCommand teamx = new TeamXCommand(plugin);
        bind("teamx", teamx, teamx);
        bind("gui", teamx, teamx);
        bind("teamgui", teamx, teamx);
    }

    private void bind(String name, CommandExecutor executor, TabCompleter completer) {
        PluginCommand command = plugin.getCommand(name);
        // A command missing from plugin.yml is logged and skipped, so the rest still register.
        if (command == null) {
            plugin.getLogger().warning("Command '" + name + "' is not declared in plugin.yml.");
            return;
        }
        command.setExecutor(executor);
        command.setTabCompleter(completer);
    }
}
