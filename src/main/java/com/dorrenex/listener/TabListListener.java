package com.dorrenex.listener;

import com.dorrenex.TeamX;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/** Applies the tab-list name and the nametag prefix when a player joins. */
public final class TabListListener implements Listener {

    private final TeamX plugin;

    public TabListListener(TeamX plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        plugin.teams().refreshTab(player);
        plugin.nametags().apply(player);
    }
}
