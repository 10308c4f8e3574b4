// Stand-in for the Bukkit API's BukkitScheduler (part of the stand-in server in stubs/); standin.StandInScheduler runs
// the tasks on server ticks. Delays and periods are in ticks; a task never runs in the tick it was scheduled in.
package org.bukkit.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    BukkitTask runTask(Plugin plugin, Runnable task);

    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);

    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);

    void runTaskTimer(Plugin plugin, Consumer<? super BukkitTask> task, long delay, long period);
}
