// Stand-in for the Bukkit API's Server (part of the stand-in server in stubs/); standin.StandInServer implements it.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

/**
 * Declares only the few Server methods that the plug-in and its tests call, whereas Bukkit's
 * Server interface has many more.
 */
public interface Server {
    Collection<? extends Player> getOnlinePlayers();

    Player getPlayer(UUID id);

    Player getPlayer(String name);

    Player getPlayerExact(String name);

    OfflinePlayer getOfflinePlayer(UUID id);

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    World getWorld(String name);

    List<World> getWorlds();

    ScoreboardManager getScoreboardManager();

    Inventory createInventory(InventoryHolder owner, int size, Component title);
}
