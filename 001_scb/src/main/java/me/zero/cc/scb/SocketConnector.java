/*
 * Runs the proxy side of the message bridge. onEnable loads config.yml, builds a MessageSocket
 * from the Settings.whitelist list and the Settings.port number, starts it on an async proxy task,
 * and registers the event listener and the status command. onDisable closes that socket. The
 * socket and config sit in public static fields, so they can be read without the plugin instance.
 */
package me.zero.cc.scb;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import me.zero.cc.scb.commands.CommandStatus;
import me.zero.cc.scb.list.EventListener;
import me.zero.cc.scb.server.MessageSocket;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class SocketConnector extends Plugin {
	/**
	 * Set by onEnable. It stays null when loading the config fails, because onEnable returns
	 * before this assignment.
	 */
	public static MessageSocket msocket;
	public static Configuration config;

	public void onEnable() {
		try {
			config = loadConfig();
		} catch (IOException e) {
			e.printStackTrace();
			// Without a config there is no port or whitelist, so nothing after this point is
			// started or registered.
			return;
		}
		msocket = new MessageSocket(config.getStringList("Settings.whitelist"), config.getInt("Settings.port"));
		// run blocks on accept, so it gets its own async task.
		getProxy().getScheduler().runAsync(this, msocket);
		getProxy().getPluginManager().registerListener(this, new EventListener());
		getProxy().getPluginManager().registerCommand(this, new CommandStatus());
	}

	public void onDisable() {
		try {
			msocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// The jar's config.yml is written to the data folder when none is there.
	private Configuration loadConfig() throws IOException {
		File file = new File(getDataFolder(), "config.yml");
		// Only a missing file is replaced. An existing file is loaded as it is, even when it lacks
		// keys the jar's copy has.
		if(!file.exists()) {
			getDataFolder().mkdirs();
			try (InputStream in = getResourceAsStream("config.yml")) {
				Files.copy(in, file.toPath());
			}
		}
		return ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
	}
}
