// Stand-in for PlaceholderAPI's PlaceholderExpansion (part of the stand-in server in stubs/).
package me.clip.placeholderapi.expansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() { return false; }

    /** Called for %identifier_params%; null leaves the placeholder as it is. */
    public String onRequest(OfflinePlayer player, String params) {
        Player online = player instanceof Player p ? p : player == null ? null : Bukkit.getPlayer(player.getUniqueId());
        return onPlaceholderRequest(online, params);
    }

    public String onPlaceholderRequest(Player player, String params) { return null; }

    /** Makes %identifier_...% resolvable; false when PlaceholderAPI is off or the identifier is taken. */
    public boolean register() { return standin.plugins.StandInPlaceholders.register(this); }
}
