// Stand-in for the Minecraft server's scheduler: repeating tasks run as the ticks pass.
package org.bukkit.scheduler;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {

    private final Map<Runnable, long[]> tasks = new LinkedHashMap<>();
    private long now;

    public int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) {
        tasks.put(task, new long[] {now + delay, period});
        // Returns the number of tasks, where Bukkit returns the task's id.
        return tasks.size();
    }

    /** Runs n ticks; a task runs on the tick it falls due, then every period ticks. */
    public void tick(long n) {
        for (long end = now + n; now < end; ) {
            now++;
            for (Map.Entry<Runnable, long[]> task : tasks.entrySet()) {
                if (task.getValue()[0] == now) {
                    task.getValue()[0] += task.getValue()[1];
                    task.getKey().run();
                }
            }
        }
    }
}
