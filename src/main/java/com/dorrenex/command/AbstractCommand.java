package com.dorrenex.command;

import com.dorrenex.TeamX;
import com.dorrenex.message.Placeholders;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

/**
 * Base for the team commands: checks the command's permission, then hands the arguments and the
 * label to {@link #execute}. Subclasses may override tab completion.
 */
public abstract class AbstractCommand implements TabExecutor {

    protected final TeamX plugin;
    private final String permission;

    protected AbstractCommand(TeamX plugin, String permission) {
        this.plugin = plugin;
        this.permission = permission;
    }

    public abstract void execute(CommandSender sender, String[] args, String label);

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission(permission)) {
            plugin.messages().send(sender, "general.no-permission", Placeholders.single("permission", permission));
            return true;
        }
        execute(sender, args, label);
        // Always handled, so the plugin.yml usage line is never printed.
        return true;
    }

    /** Sends the usage line for this command. */
    protected void usage(CommandSender sender, String text) {
        plugin.messages().send(sender, "general.usage", Placeholders.single("usage", text));
    }

    /** Names of online players starting with {@code prefix}, ignoring case. */
    protected List<String> suggestPlayers(String prefix) {
        String low = prefix.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers())
            if (p.getName().toLowerCase(Locale.ROOT).startsWith(low)) out.add(p.getName());
        return out;
    }

    /** No suggestions unless a subclass offers some. */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return List.of();
    }
}
