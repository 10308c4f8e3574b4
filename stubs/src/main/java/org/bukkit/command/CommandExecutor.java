// Stand-in for the Bukkit API's CommandExecutor (part of the stand-in server in stubs/).
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
