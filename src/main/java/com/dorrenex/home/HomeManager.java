/*
 * Runs a warmup countdown before sending a player to their team's home, or teleports at once when
 * the configured warmup is zero or less. teleport starts a CountdownTask that runs once a second
 * and stores it, with the player's starting location, in the pending map keyed by UUID. The move
 * and damage checks, cancel and cancelSilent all remove that entry and stop the task. The task
 * clears the entry itself when the player goes offline or the count runs out, then calls
 * doTeleport, which reports a missing home instead of teleporting.
 */
package com.dorrenex.home;

import com.dorrenex.TeamX;
import com.dorrenex.message.Placeholders;
import com.dorrenex.team.Team;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

public final class HomeManager {

    private final TeamX plugin;
    /**
     * At most one warmup per player UUID, holding the running task and where the player stood when
     * it began.
     */
    private final Map<UUID, Pending> pending = new HashMap<>();

    public HomeManager(TeamX plugin) {
        this.plugin = plugin;
    }

    public void teleport(Player player, Team team) {
        int warmup = plugin.config().homeWarmup();
        if (warmup <= 0) {
            doTeleport(player, team);
            return;
        }
        // Any earlier countdown is cancelled first, with its cancel message, so a player never has
        // two tasks running at once.
        cancel(player);
        Placeholders ph = new Placeholders().add("warmup", String.valueOf(warmup));
        plugin.messages().send(player, "team.home-warmup", ph);
        // Cloned so that later movement cannot shift the reference point that cancelIfMoved
        // compares against.
        Location start = player.getLocation().clone();
        boolean actionbar = plugin.config().warmupActionbar();
        CountdownTask task = new CountdownTask(player, team, warmup, actionbar);
        // Delay 0 and period 20 ticks. With warmup 3, the runs show 3, 2 and 1, and the fourth
        // run, about 60 ticks later, finds remaining at 0 and teleports.
        task.runTaskTimer(plugin, 0L, 20L);
        pending.put(player.getUniqueId(), new Pending(task, start));
    }

    private void doTeleport(Player player, Team team) {
        Location dest = team.home();
        // A home in an unloaded world has a null world, and both cases send team.no-home rather
        // than teleporting.
        if (dest == null || dest.getWorld() == null) {
            plugin.messages().send(player, "team.no-home", null);
            return;
        }
        player.teleport(dest);
        plugin.messages().send(player, "team.home-teleport", plugin.teams().phTeam(team));
    }

    /**
     * Cancels the pending teleport if the player changed world or moved 0.5 blocks or more.
     */
    public boolean cancelIfMoved(Player player) {
        if (!plugin.config().cancelOnMove()) return false;
        Pending p = pending.get(player.getUniqueId());
        if (p == null) return false;
        Location now = player.getLocation();
        // A null world on either side, or a different world, counts as moving. The squared
        // distance is compared with 0.25 to avoid a square root.
        if (p.start.getWorld() == null || now.getWorld() == null
                || !p.start.getWorld().equals(now.getWorld())
                || now.distanceSquared(p.start) >= 0.25) {
            cancel(player);
            return true;
        }
        return false;
    }

    /**
     * Cancels the pending teleport when the player takes damage.
     */
    public boolean cancelIfDamaged(Player player) {
        // Returns true only when a countdown was actually cancelled.
        if (!plugin.config().cancelOnDamage()) return false;
        if (!pending.containsKey(player.getUniqueId())) return false;
        cancel(player);
        return true;
    }

    public void cancel(Player player) {
        Pending p = pending.remove(player.getUniqueId());
        if (p != null) {
            p.task.cancel();
            // The cancel message goes only to online players.
            if (player.isOnline()) plugin.messages().send(player, "team.home-cancelled", null);
        }
    }

    /**
     * Does the same removal and task stop as cancel, but sends no message.
     */
    public void cancelSilent(Player player) {
        Pending p = pending.remove(player.getUniqueId());
        if (p != null) p.task.cancel();
    }

    public boolean isPending(UUID uuid) {
        return pending.containsKey(uuid);
    }

    private static final class Pending {
        final CountdownTask task;
        final Location start;
        Pending(CountdownTask task, Location start) {
            this.task = task;
            this.start = start;
        }
    }

    /**
     * remaining starts at the warmup in seconds and is the number shown on the action bar before
     * each decrement.
     */
    private final class CountdownTask extends BukkitRunnable {
        private final Player player;
        private final Team team;
        private final boolean actionbar;
        private int remaining;

        CountdownTask(Player player, Team team, int warmup, boolean actionbar) {
            this.player = player;
            this.team = team;
            this.actionbar = actionbar;
            this.remaining = warmup;
        }

        @Override
        public void run() {
            // A player who went offline is dropped with no teleport and no message.
            if (!player.isOnline()) {
                pending.remove(player.getUniqueId());
                cancel();
                return;
            }
            if (remaining <= 0) {
                // The entry is removed before doTeleport, so isPending is already false when the
                // teleport happens.
                pending.remove(player.getUniqueId());
                cancel();
                doTeleport(player, team);
                return;
            }
            if (actionbar) {
                // The action bar gets the team placeholders plus the seconds left.
                Placeholders ph = plugin.teams().phTeam(team).add("seconds", String.valueOf(remaining));
                Component bar = plugin.messages().render("team.home-warmup-actionbar", ph);
                player.sendActionBar(bar);
            }
            remaining--;
        }
    }
}
