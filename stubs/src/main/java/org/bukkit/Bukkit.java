// Stand-in for the Bukkit API's Bukkit static facade (part of the stand-in server in stubs/): delegates to the current server.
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

public final class Bukkit {
    /**
     * setServer replaces this freely, including back to null, whereas Bukkit's own setServer
     * throws UnsupportedOperationException once a server is already set.
     */
    private static Server server;

    private Bukkit() {}

    public static Server getServer() { return server; }

    /** Set by the stand-in server on start, cleared (null) on shutdown. */
    public static void setServer(Server s) { server = s; }

    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }

    public static Player getPlayer(UUID id) { return server.getPlayer(id); }

    public static Player getPlayer(String name) { return server.getPlayer(name); }

    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }

    public static OfflinePlayer getOfflinePlayer(UUID id) { return server.getOfflinePlayer(id); }

    public static PluginManager getPluginManager() { return server.getPluginManager(); }

    public static BukkitScheduler getScheduler() { return server.getScheduler(); }

    public static World getWorld(String name) { return server.getWorld(name); }

    public static List<World> getWorlds() { return server.getWorlds(); }

    public static ScoreboardManager getScoreboardManager() { return server.getScoreboardManager(); }

    public static Inventory createInventory(InventoryHolder owner, int size, Component title) {
        return server.createInventory(owner, size, title);
    }
}
