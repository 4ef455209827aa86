/*
 * Stand-in for the Bukkit API, which no registry serves: only the members that the plug-ins call.
 */
package org.bukkit.scheduler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.java.JavaPlugin;

/** Runs tasks on real threads; a tick is 50 ms of real time. */
public class BukkitScheduler {
	private static final long TICK_MILLIS = 50;
	private final ScheduledExecutorService timer = Executors.newScheduledThreadPool(1, BukkitScheduler::daemon);

	private static Thread daemon(Runnable task) {
		Thread thread = new Thread(task);
		thread.setDaemon(true);
		return thread;
	}

	public void runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
		daemon(task).start();
	}

	public void runTaskLaterAsynchronously(JavaPlugin plugin, Runnable task, long delay) {
		timer.schedule(() -> runTaskAsynchronously(plugin, task), delay * TICK_MILLIS, TimeUnit.MILLISECONDS);
	}

	/** A run that throws is logged, and the task keeps its schedule. */
	public void runTaskTimerAsynchronously(JavaPlugin plugin, Runnable task, long delay, long period) {
		timer.scheduleAtFixedRate(() -> {
			try {
				task.run();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}, delay * TICK_MILLIS, period * TICK_MILLIS, TimeUnit.MILLISECONDS);
	}
}
