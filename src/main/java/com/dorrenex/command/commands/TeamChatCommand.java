/*
 * Handles a separate command for team chat, open only to players and only while chat is enabled in
 * the config. With no arguments it toggles the player's team-only mode, and otherwise it sends the
 * arguments as one message.
 */
package com.dorrenex.command.commands;

import com.dorrenex.TeamX;
import com.dorrenex.command.AbstractCommand;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** A standalone team-chat command: no arguments toggles team chat, otherwise sends the message. */
public final class TeamChatCommand extends AbstractCommand {

    public TeamChatCommand(TeamX plugin) {
        super(plugin, "teamx.use");
    }

    @Override
    public void execute(CommandSender sender, String[] args, String label) {
        if (!(sender instanceof Player p)) {
            plugin.messages().send(sender, "general.player-only", null);
            return;
        }
        if (!plugin.config().chatEnabled()) {
            plugin.messages().send(p, "team.chat-disabled", null);
            return;
        }
        // Every argument counts as message text, so "/tc hi all" sends "hi all"; no leading
        // subcommand word is removed.
        if (args.length == 0) {
            plugin.chat().toggle(p);
            return;
        }
        plugin.chat().send(p, String.join(" ", args));
    }
}
