// Stand-in for the Bukkit server API: a task that the server runs on its ticks until it is cancelled.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {

    private boolean cancelled;

    /** Runs the task after delay ticks (at least one), then every period ticks. */
    public void runTaskTimer(Plugin plugin, long delay, long period) {
        // Scheduling twice replaces the timing; Bukkit throws instead.
        Bukkit.getServer().schedule(this, delay, period);
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
