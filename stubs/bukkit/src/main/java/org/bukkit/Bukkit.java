/*
 * Stand-in for the Bukkit API, which no registry serves: only the members that the plug-ins call.
 */
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Holds the one server. Its main stands in for the server program: it loads the plug-in jars in
 * ./plugins, enables them, and disables them on "stop" or the end of input.
 */
public final class Bukkit {
	private static final Server server = new Server();
	private static final BukkitScheduler scheduler = new BukkitScheduler();

	public static void main(String[] args) throws Exception {
		List<JavaPlugin> plugins = server.getPluginManager().loadPlugins(new File("plugins"));
		for (JavaPlugin plugin : plugins) plugin.setEnabled(true);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null && !line.trim().equals("stop");) System.out.println("Unknown command: " + line);
		for (JavaPlugin plugin : plugins) plugin.setEnabled(false);
	}

	public static Server getServer() {
		return server;
	}

	public static BukkitScheduler getScheduler() {
		return scheduler;
	}
}
