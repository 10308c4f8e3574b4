/*
 * Diverts or reshapes player chat through two handlers on the same async chat event. The
 * LOWEST-priority handler swallows chat from players the GUI handler is waiting on and passes the
 * plain text to the GUI on the main thread. The HIGHEST-priority handler skips cancelled events,
 * so that text is never broadcast. For everything else it narrows the audience to online team
 * members when team chat is on, and installs a renderer that prefixes team tags and the sender
 * name.
 */
package com.dorrenex.listeners;

import com.dorrenex.TeamX;
import com.dorrenex.gui.JavaGuiHandler;
import com.dorrenex.managers.TeamManager;
import com.dorrenex.models.Team;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public class ChatListener implements Listener {

    /**
     * Flattens the chat Component to unformatted text, so the GUI receives just the characters the
     * player typed.
     */
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    private final TeamX plugin;
    private final TeamManager teamManager;

    public ChatListener(TeamX plugin) {
        this.plugin = plugin;
        // Fetched once at construction, so the plugin must create its TeamManager before building
        // this listener.
        this.teamManager = plugin.getTeamManager();
    }

    // Chat typed while a GUI awaits text input is consumed and handed to the GUI on the main thread.
    @EventHandler(priority = EventPriority.LOWEST)
    public void onAsyncChatInput(AsyncChatEvent event) {
        JavaGuiHandler gui = plugin.getJavaGuiHandler();
        // With no GUI handler, all chat falls through to normal handling.
        if (gui == null) {
            return;
        }

        UUID uuid = event.getPlayer().getUniqueId();
        if (!gui.hasPendingInput(uuid)) {
            return;
        }

        // Cancelling at LOWEST makes the HIGHEST handler, which ignores cancelled events, skip
        // this message entirely.
        event.setCancelled(true);
        String text = PLAIN.serialize(event.message());
        Player player = event.getPlayer();
        // The event fires off the main thread; runTask defers the GUI call to a main-thread tick,
        // with player and text captured as final values.
        Bukkit.getScheduler().runTask(plugin, () -> gui.handleChatInput(player, text));
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onAsyncChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        UUID id = player.getUniqueId();
        Team team = teamManager.getTeamByPlayer(player);
        // The toggle only counts for players in a team; a player with team chat on but no team
        // chats publicly.
        boolean teamOnly = teamManager.isTeamChatEnabled(player) && team != null;

        if (teamOnly) {
            // Dropping every audience and re-adding the sender keeps the sender seeing their own
            // message.
            event.viewers().clear();
            event.viewers().add(player);
            for (UUID memberId : team.getMembers()) {
                // The sender was already added above.
                if (memberId.equals(id)) {
                    continue;
                }
                Player member = Bukkit.getPlayer(memberId);
                // Members who are not online are skipped.
                if (member != null && member.isOnline()) {
                    event.viewers().add(member);
                }
            }
        }

        final String senderName = player.getName();
        // Every viewer gets the same line. For example, team "Red" and player Sam saying "hi"
        // render as "[TC][Red](Sam) hi" in team chat, "[Red](Sam) hi" in public chat, and "(Sam)
        // hi" for a player with no team.
        event.renderer((source, sourceDisplayName, message, viewer) -> {
            Component bracketBlock;
            if (teamOnly && team != null) {
                bracketBlock = Component.text("[", NamedTextColor.DARK_GRAY)
                        .append(Component.text("TC", NamedTextColor.GREEN))
                        .append(Component.text("]", NamedTextColor.DARK_GRAY))
                        .append(Component.text("[", NamedTextColor.DARK_GRAY))
                        .append(Component.text(team.getName(), NamedTextColor.AQUA))
                        .append(Component.text("]", NamedTextColor.DARK_GRAY));
            } else if (team != null) {
                bracketBlock = Component.text("[", NamedTextColor.DARK_GRAY)
                        .append(Component.text(team.getName(), NamedTextColor.AQUA))
                        .append(Component.text("]", NamedTextColor.DARK_GRAY));
            } else {
                bracketBlock = Component.empty();
            }

            // Uses the account name captured earlier, not the display name the renderer receives.
            Component nameBlock = Component.text("(" + senderName + ")", NamedTextColor.WHITE);
            Component separator = Component.text(" ", NamedTextColor.GRAY);

            return Component.empty()
                    .append(bracketBlock)
                    .append(nameBlock)
                    .append(separator)
                    .append(message);
        });
    }
}
