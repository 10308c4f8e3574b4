// Stand-in for the Bukkit API's TabCompleter (part of the stand-in server in stubs/).
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}
