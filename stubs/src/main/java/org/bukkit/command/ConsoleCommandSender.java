// Stand-in for the Bukkit API's ConsoleCommandSender (part of the stand-in server in stubs/); standin.StandInConsole implements it.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
