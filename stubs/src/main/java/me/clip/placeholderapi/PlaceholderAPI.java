// Stand-in for PlaceholderAPI's static entry point (part of the stand-in server in stubs/).
package me.clip.placeholderapi;

import org.bukkit.OfflinePlayer;

public final class PlaceholderAPI {
    private PlaceholderAPI() { }

    /** Replaces each %identifier_params% of a registered expansion; unknown ones stay as they are. */
    public static String setPlaceholders(OfflinePlayer player, String text) {
        return standin.plugins.StandInPlaceholders.resolve(player, text);
    }
}
