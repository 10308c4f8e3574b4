package com.dorrenex.listener;

import com.dorrenex.TeamX;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/** Cancels a pending team-home warmup when the player moves, takes damage or quits. */
public final class HomeListener implements Listener {

    private final TeamX plugin;

    public HomeListener(TeamX plugin) {
        this.plugin = plugin;
    }

    /**
     * The player's location changes only after the event, so the check runs on the next tick,
     * against where the player ended up.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        if (!plugin.homes().isPending(player.getUniqueId())) return;
        plugin.getServer().getScheduler().runTask(plugin, () -> plugin.homes().cancelIfMoved(player));
    }

    /** Damage cancelled by another handler (friendly fire, allies) does not count. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        if (event.getEntity() instanceof Player player) plugin.homes().cancelIfDamaged(player);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        plugin.homes().cancelSilent(event.getPlayer());
    }
}
