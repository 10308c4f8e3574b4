/*
 * Handles the /teamx command and its GUI shortcut commands, and offers tab completion for them. A
 * command whose name or alias is "gui" or "teamgui" opens the "team-setup" menu directly.
 * Otherwise the first argument picks the "gui" or "reload" subcommand. Opening the menu needs
 * "teamx.team", and reloading needs "teamx.admin". Every path returns true, so Bukkit never prints
 * the command's own usage text.
 */
package com.dorrenex.commands;

import com.dorrenex.TeamX;
import com.dorrenex.utils.MessageUtil;

import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class TeamXCommand implements CommandExecutor, TabCompleter {

    private final TeamX plugin;

    public TeamXCommand(TeamX plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Both the registered name and the typed label are checked, so an alias of /teamx spelled
        // "gui" or "teamgui" also takes this path and ignores its arguments.
        if (isGuiShortcutCommand(command, label)) {
            if (sender instanceof Player player) {
                if (!player.hasPermission("teamx.team")) {
                    MessageUtil.send(player, MessageUtil.ERR_NO_PERMISSION);
                    return true;
                }
                openTeamGui(player);
                return true;
            }
            MessageUtil.send(sender, MessageUtil.ERR_PLAYER_ONLY);
            return true;
        }

        // A bare /teamx prints usage and does not open the menu.
        if (args.length < 1) {
            sendUsage(sender);
            return true;
        }

        // Subcommands are matched without regard to case, so "GUI" and "Reload" work; any unknown
        // word prints usage.
        return switch (args[0].toLowerCase(Locale.ROOT)) {
            case "gui" -> handleGui(sender);
            case "reload" -> handleReload(sender);
            default -> {
                sendUsage(sender);
                yield true;
            }
        };
    }

    private void openTeamGui(Player player) {
        plugin.getGuiManager().openMenu(player, "team-setup");
    }

    /**
     * Same checks as the shortcut path, for "/teamx gui"; the console gets the player-only
     * message.
     */
    private boolean handleGui(CommandSender sender) {
        if (sender instanceof Player player) {
            if (!player.hasPermission("teamx.team")) {
                MessageUtil.send(player, MessageUtil.ERR_NO_PERMISSION);
                return true;
            }
            openTeamGui(player);
            return true;
        }
        MessageUtil.send(sender, MessageUtil.ERR_PLAYER_ONLY);
        return true;
    }

    private boolean handleReload(CommandSender sender) {
        if (!sender.hasPermission("teamx.admin")) {
            MessageUtil.send(sender, MessageUtil.ERR_NO_PERMISSION);
            return true;
        }
        // Reloads plugin state through the plugin before confirming, so the message appears only
        // after the refresh call returns.
        plugin.reloadPluginState();
        MessageUtil.send(sender, "<green>TeamX reloaded. Config and GUI data refreshed.");
        return true;
    }

    private void sendUsage(CommandSender sender) {
        MessageUtil.send(sender, "<red>Usage: <yellow>/teamx <gui|reload>");
    }

    /**
     * Example: label "TeamGUI" lowercases to "teamgui" and matches, whatever the command's
     * registered name is.
     */
    private static boolean isGuiShortcutCommand(Command command, String label) {
        String name = command.getName().toLowerCase(Locale.ROOT);
        String lab = label.toLowerCase(Locale.ROOT);
        return name.equals("gui") || name.equals("teamgui")
                || lab.equals("gui") || lab.equals("teamgui");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // Shortcut commands take no arguments, so nothing is suggested.
        if (isGuiShortcutCommand(command, label)) {
            return List.of();
        }
        // Only the first argument is completed; later positions get an empty list.
        if (args.length == 1) {
            // "reload" is offered only to senders with "teamx.admin". For example, typing "R"
            // lowercases to "r" and yields ["reload"] for an admin and [] for anyone else.
            boolean canReload = sender.hasPermission("teamx.admin");
            return List.of("gui", "reload").stream()
                    .filter(s -> !s.equals("reload") || canReload)
                    .filter(s -> s.startsWith(args[0].toLowerCase(Locale.ROOT)))
                    .toList();
        }
        return List.of();
    }
}
