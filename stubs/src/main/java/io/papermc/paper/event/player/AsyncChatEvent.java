// Stand-in for Paper's AsyncChatEvent (part of the stand-in server in stubs/); fired by standin.StandInServer.chat.
package io.papermc.paper.event.player;

import java.util.Set;

import io.papermc.paper.chat.ChatRenderer;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;

public final class AsyncChatEvent extends AbstractChatEvent {
    public AsyncChatEvent(Player player, Set<Audience> viewers, ChatRenderer renderer, Component message) {
        super(player, viewers, renderer, message);
    }
}
