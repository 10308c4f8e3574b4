// Stand-in for the Bukkit API's CommandSender (part of the stand-in server in stubs/).
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import org.bukkit.permissions.Permissible;

public interface CommandSender extends Audience, Permissible {
    String getName();

    /** Sends a legacy (section-sign coded) text line. */
    void sendMessage(String message);
}
