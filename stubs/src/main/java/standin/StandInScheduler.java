// Stand-in for the server's scheduler behind the Bukkit API's BukkitScheduler (part of the stand-in server in stubs/).
// Time is a tick counter moved only by tick(n). A task scheduled at tick T with delay d runs at tick T + max(1, d);
// a timer then every max(1, period) ticks until cancelled. Tasks due in one tick run in (due tick, creation) order.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class StandInScheduler implements BukkitScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;
    private int nextId = 1;

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, t -> task.run(), 1, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, t -> task.run(), delay, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, t -> task.run(), delay, Math.max(1, period));
    }

    @Override
    public void runTaskTimer(Plugin plugin, Consumer<? super BukkitTask> task, long delay, long period) {
        schedule(plugin, task, delay, Math.max(1, period));
    }

    /** Runs n ticks, each running the tasks due in it. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            List<Task> due;
            synchronized (this) {
                currentTick++;
                tasks.removeIf(t -> t.cancelled);
                due = new ArrayList<>();
                for (Task t : tasks) if (t.due <= currentTick) due.add(t);
                due.sort(Comparator.comparingLong((Task t) -> t.due).thenComparingInt(t -> t.id));
            }
            for (Task t : due) {
                if (t.cancelled) continue;
                try {
                    t.body.accept(t);
                } catch (Throwable ex) {
                    t.plugin.getLogger().log(Level.WARNING, "Task #" + t.id + " for " + t.plugin.getName()
                            + " generated an exception", ex);
                }
                synchronized (this) {
                    if (t.period > 0) t.due = currentTick + t.period;
                    else t.cancelled = true;
                }
            }
        }
    }

    /** Cancels every task of a plugin (when it is disabled). */
    public synchronized void cancelTasks(Plugin plugin) {
        for (Task t : tasks) if (t.plugin == plugin) t.cancelled = true;
    }

    private synchronized Task schedule(Plugin plugin, Consumer<? super BukkitTask> body, long delay, long period) {
        Task t = new Task(nextId++, plugin, body, currentTick + Math.max(1, delay), period);
        tasks.add(t);
        return t;
    }

    private static final class Task implements BukkitTask {
        private final int id;
        private final Plugin plugin;
        private final Consumer<? super BukkitTask> body;
        private final long period;
        private long due;
        private volatile boolean cancelled;

        Task(int id, Plugin plugin, Consumer<? super BukkitTask> body, long due, long period) {
            this.id = id;
            this.plugin = plugin;
            this.body = body;
            this.due = due;
            this.period = period;
        }

        @Override public int getTaskId() { return id; }

        @Override public Plugin getOwner() { return plugin; }

        @Override public boolean isCancelled() { return cancelled; }

        @Override public void cancel() { cancelled = true; }
    }
}
