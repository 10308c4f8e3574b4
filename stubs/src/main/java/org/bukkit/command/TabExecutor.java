// Stand-in for the Bukkit API's TabExecutor (part of the stand-in server in stubs/).
package org.bukkit.command;

public interface TabExecutor extends TabCompleter, CommandExecutor {
}
