package com.dorrenex;

import java.util.Locale;

import org.bukkit.Sound;
import org.bukkit.entity.Player;

/**
 * Central sound playback. Config maps an event key ({@code create}, {@code chat}, ...)
 * to a Bukkit {@link Sound} name. Blank = no sound. Respects the master toggle.
 */
public final class Sounds {

    private Sounds() {}

    /** Plays the configured sound for {@code key} to {@code player}, if enabled and set. */
    public static void play(Player player, String key) {
        if (player == null) return;
        TeamX plugin = TeamX.get();
        // Also a no-op when the plugin is not enabled, because get() returns null after onDisable.
        if (plugin == null || !plugin.config().soundsEnabled()) return;

        String name = plugin.config().sound(key);
        if (name == null || name.isEmpty()) return;

        Sound sound;
        try {
            // Uppercased with Locale.ROOT because enum names are case-sensitive. An unknown name
            // logs a warning on every call.
            sound = Sound.valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            plugin.getLogger().warning("Unknown sound '" + name + "' for event '" + key + "'");
            return;
        }
        player.playSound(player.getLocation(), sound, 1f, 1f);
    }
}
