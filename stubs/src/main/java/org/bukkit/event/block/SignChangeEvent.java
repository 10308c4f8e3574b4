// Stand-in for the Bukkit API's SignChangeEvent (part of the stand-in server in stubs/).
package org.bukkit.event.block;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.block.Block;
import org.bukkit.block.sign.Side;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/**
 * Only the component accessors are here; Bukkit's String getLine and setLine are absent.
 */
public class SignChangeEvent extends BlockEvent implements Cancellable {
    private final Player player;
    private final List<Component> lines;
    private final Side side;
    private boolean cancelled;

    public SignChangeEvent(Block sign, Player player, List<Component> lines, Side side) {
        super(sign);
        this.player = player;
        this.lines = new ArrayList<>(lines);
        this.side = side;
    }

    public Player getPlayer() { return player; }
    public List<Component> lines() { return lines; }
    public Component line(int index) { return lines.get(index); }
    public void line(int index, Component line) { lines.set(index, line); }
    public Side getSide() { return side; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
