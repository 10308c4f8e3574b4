package com.dorrenex.listener;

import com.dorrenex.TeamX;
import com.dorrenex.team.Team;

import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

/**
 * Sends the chat of a player who toggled team chat to their team only. The public message is
 * cancelled, so later handlers skip it.
 */
public final class ChatListener implements Listener {

    private final TeamX plugin;

    public ChatListener(TeamX plugin) {
        this.plugin = plugin;
    }

    @EventHandler(ignoreCancelled = true)
    public void onChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        if (!plugin.config().chatEnabled() || !plugin.chat().isToggled(player.getUniqueId())) return;
        Team team = plugin.teams().teamOf(player);
        // Without a team the message stays public.
        if (team == null) return;
        event.setCancelled(true);
        plugin.chat().sendToTeam(player, team,
                PlainTextComponentSerializer.plainText().serialize(event.message()));
    }
}
