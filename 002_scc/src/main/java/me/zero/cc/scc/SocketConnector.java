/*
 * A server plugin that keeps one text-socket connection to a proxy called "Bungee", with address
 * and name taken from its config. onEnable loads the config with defaults, builds a
 * ConnectionManager, runs its blocking read loop on an async task and registers the listener. A
 * timer running once a minute sends "beat" and, if nothing has arrived for two minutes, stops the
 * connection and calls startReConnect. startReConnect clears cm and retries building a new
 * connection on a later async task, passing the stored pass so the proxy can give the name back.
 * cm and reconnecting are volatile because scheduler threads share them.
 */
package me.zero.cc.scc;

import java.io.IOException;
import java.util.Date;

import me.zero.cc.scc.connect.ConnectionManager;
import me.zero.cc.scc.listener.EventListener;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class SocketConnector extends JavaPlugin
{	
	/**
	 * Set in onEnable, so getInstance returns null until the plugin is enabled.
	 */
	private static SocketConnector con;

	public volatile ConnectionManager cm = null;
	
	/**
	 * True from the start of a reconnect task until its connection is built, so a null cm tells
	 * a reconnect in progress from a first connect that failed.
	 */
	private volatile boolean reconnecting = false;
	
	private void startBeatObserver()
	{
		if (!istrying)
		{
			istrying = true;
			Bukkit.getScheduler().runTaskTimerAsynchronously(getInstance(), new Runnable()
			{
				@Override
				public void run()
				{	
					// Reads cm once, so a reconnect that clears cm during this run cannot change
					// the connection being checked.
					ConnectionManager ncm = cm;
					// no message from the server for two minutes: drop the connection and reconnect
					if (ncm != null && System.currentTimeMillis() - ncm.heartbeat > 2 * 60 * 1000)
					{
						// Ends the old read loop after its current read and meets the !doit part
						// of the startReConnect condition.
						ncm.doit = false;
						getInstance().startReConnect("time out at " + new Date(), 200);
						if (config.getBoolean("Settings.debug"))
							System.out.println("last beat took too long "
							+ (System.currentTimeMillis() - ncm.heartbeat)
							+ " ms" + " try to reconnect!");
					}
					
					if (ncm != null)
						ncm.sendMessage("beat", "Bungee");
					else
						System.out.println("not connected ? cant send beat");
					
					// The flag is cleared by every run of the timer, which repeats every 1200
					// ticks (60 seconds).
					getInstance().istrying = false;
				}
			}, 0L, 20 * 60);
		}
		else
			System.out.println("Blocked recon try, allready reconnecting...");
	}

	/**
	 * Static so ConnectionManager and EventListener can read settings through the class; it is
	 * null before onEnable.
	 */
	public static FileConfiguration config;

	public void onEnable()
	{
		con = this;
		this.config = loadConfig();
		try
		{
			cm = new ConnectionManager(config.getString("Settings.ip"),
					config.getInt("Settings.port"),
					config.getString("Settings.name"));
			// run blocks on socket reads, so it gets its own async task.
			Bukkit.getScheduler().runTaskAsynchronously(this, cm);
		}
		catch (IOException e)
		{
			startReConnect("failed to start at " + new Date(), 200);
		}
		
		getServer().getPluginManager().registerEvents(new EventListener(), this);
		startBeatObserver();
	}
	
	public boolean istrying = false;
	
	public synchronized void startReConnect(final String reason, int wait)
	{	
		// reconnect only when the first connect failed, or the current connection timed out or was
		// told to stop
		if(isEnabled() && (cm == null ? !reconnecting : !cm.isconnected &&  System.currentTimeMillis() - cm.heartbeat > 2 * 60 * 1000 | !cm.doit))
		{
			reconnecting = true;
			// Kept before cm is cleared, so the new connection can register with the pass of the
			// old one.
			final String oldpassword = cm == null ? null : cm.pass;
			// With cm null the timer skips the timeout check and the beat until a new manager
			// exists.
			cm = null;
			Bukkit.getScheduler().runTaskLaterAsynchronously(this, 
			new Runnable()
			{	
				@Override
				public void run()
				{
					// Retries with no pause until a constructor succeeds; the wait argument is the
					// delay in ticks before the first try, e.g. 200 = 10 seconds.
					while (cm == null)
					{
						try
						{
							if (oldpassword != null)
								cm = new ConnectionManager(
										config.getString("Settings.ip"),
										config.getInt("Settings.port"),
										config.getString("Settings.name"),
										oldpassword);
							else
								cm = new ConnectionManager(
										config.getString("Settings.ip"),
										config.getInt("Settings.port"),
										config.getString("Settings.name"));
							Bukkit.getScheduler().runTaskAsynchronously(
									getInstance(), cm);
							System.out.println("restartet cause of '"+reason+"'");
						} catch (IOException e1)
						{
							System.out.println("cant connect to "
									+ config.getString("Settings.ip") + ":"
									+ config.getInt("Settings.port")
									+ " try it again...");
						}
					}
					reconnecting = false;
				}
			}, wait);
			
		}
	}
	
	public static SocketConnector getInstance()
	{
		return con;
	}

	public void onDisable()
	{
		if (cm != null)
			cm.sendBye();
	}

	public FileConfiguration loadConfig()
	{
		// Copies keys from the bundled defaults that the config file lacks, and saveConfig writes
		// them to disk.
		getConfig().options().copyDefaults(true);

		saveConfig();
		
		return getConfig();
	}

}
