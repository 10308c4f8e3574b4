// Stand-in for the Bukkit API's Player (part of the stand-in server in stubs/).
package org.bukkit.entity;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.command.CommandSender;

/**
 * Declares only a few of Bukkit's Player methods; the rest are absent.
 */
public interface Player extends HumanEntity, OfflinePlayer, CommandSender {
    @Override
    String getName();

    @Override
    Location getLocation();

    void playSound(Location location, Sound sound, float volume, float pitch);

    void playSound(Location location, Sound sound, SoundCategory category, float volume, float pitch);

    Component playerListName();

    void playerListName(Component name);
}
