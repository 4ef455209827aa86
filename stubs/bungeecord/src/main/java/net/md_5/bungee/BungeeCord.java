/*
 * Stand-in for the BungeeCord proxy program, which no registry serves. It is no proxy: it loads
 * the plug-in jars in ./plugins through the API's own PluginManager, runs their tasks on real
 * threads and reads console lines. Players and servers are java.lang.reflect.Proxy objects
 * answering the calls the plug-ins make.
 */
package net.md_5.bungee;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;

/**
 * start sets this object as the ProxyServer instance before detecting, loading and enabling
 * plug-ins, so plug-ins that call ProxyServer.getInstance while loading find it; main then passes
 * each standard-input line to console until input ends or a line reads end, and then calls stop. A
 * console connect fires a ServerConnectEvent for a fake player and, unless a listener cancels it,
 * stores the event's possibly changed target in playerServers, so a later connect of that name
 * counts as a COMMAND switch from there rather than a JOIN_PROXY.
 */
public class BungeeCord extends ProxyServer {
	private final Logger logger = Logger.getLogger("BungeeCord");
	private final PluginManager pluginManager = new PluginManager(this);
	private final TaskScheduler scheduler = new Scheduler();
	private final ProxyConfig config = fake(ProxyConfig.class, Map.of("isLogCommands", args -> false));
	// the console has every permission and prints what it is sent
	private final CommandSender console = fake(CommandSender.class, Map.of("getName", args -> "CONSOLE",
			"hasPermission", args -> true, "sendMessage", args -> print(args[0])));
	// player name -> name of the server the player is on
	private final Map<String, String> playerServers = new HashMap<>();

	public static void main(String[] args) throws IOException {
		BungeeCord proxy = new BungeeCord();
		proxy.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null && !line.trim().equals("end");) proxy.console(line);
		proxy.stop();
	}

	public static BungeeCord getInstance() {
		return (BungeeCord) ProxyServer.getInstance();
	}

	public void start() {
		ProxyServer.setInstance(this);
		pluginManager.detectPlugins(getPluginsFolder());
		pluginManager.loadPlugins();
		pluginManager.enablePlugins();
	}

	/** "connect <player> <server>" moves a player as a join or a switch would; any other line is a command. */
	public void console(String line) {
		String[] words = line.trim().split(" +");
		if (words.length == 3 && words[0].equals("connect")) connect(words[1], words[2]);
		else if (!pluginManager.dispatchCommand(console, line.trim())) System.out.println("Unknown command: " + line);
	}

	private void connect(String name, String target) {
		String from = playerServers.get(name);
		UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
		Server server = from == null ? null : fake(Server.class, Map.of("getInfo", args -> getServerInfo(from)));
		ProxiedPlayer player = fake(ProxiedPlayer.class, Map.of("getUniqueId", args -> id, "getName", args -> name,
				"getServer", args -> server));
		ServerConnectEvent event = pluginManager.callEvent(new ServerConnectEvent(player, getServerInfo(target),
				from == null ? ServerConnectEvent.Reason.JOIN_PROXY : ServerConnectEvent.Reason.COMMAND));
		if (!event.isCancelled()) playerServers.put(name, event.getTarget().getName());
	}

	private static Object print(Object message) {
		String text = message instanceof BaseComponent ? ((BaseComponent) message).toLegacyText() : String.valueOf(message);
		System.out.println(ChatColor.stripColor(text));
		return null;
	}

	/** A proxy object of the type that answers the named calls; any other call is unsupported. */
	static <T> T fake(Class<T> type, Map<String, Function<Object[], Object>> answers) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
			if (!answers.containsKey(method.getName())) throw new UnsupportedOperationException(method.getName());
			return answers.get(method.getName()).apply(args);
		}));
	}

	private static Thread daemon(Runnable task) {
		Thread thread = new Thread(task);
		thread.setDaemon(true);
		return thread;
	}

	/** Disables the plug-ins. */
	@Override
	public void stop() {
		// Only the plug-ins are disabled; this does not disconnect players or end the process, as
		// BungeeCord's stop does.
		for (Plugin plugin : pluginManager.getPlugins()) {
			try {
				plugin.onDisable();
			} catch (Throwable e) {
				logger.log(Level.SEVERE, "Could not disable " + plugin.getDescription().getName(), e);
			}
		}
	}

	/**
	 * Any name gives a server here, unlike BungeeCord, which returns null for a name not in its
	 * configured servers.
	 */
	@Override
	public ServerInfo getServerInfo(String name) {
		return fake(ServerInfo.class, Map.of("getName", args -> name));
	}

	@Override
	public String getName() {
		return "BungeeCord";
	}

	@Override
	public Logger getLogger() {
		return logger;
	}

	@Override
	public PluginManager getPluginManager() {
		return pluginManager;
	}

	@Override
	public File getPluginsFolder() {
		return new File("plugins");
	}

	@Override
	public TaskScheduler getScheduler() {
		return scheduler;
	}

	@Override
	public CommandSender getConsole() {
		return console;
	}

	@Override
	public ProxyConfig getConfig() {
		return config;
	}

	@Override
	public String getVersion() { throw new UnsupportedOperationException(); }
	@Override
	public String getTranslation(String name, Object... args) { throw new UnsupportedOperationException(); }
	@Override
	public Collection<ProxiedPlayer> getPlayers() { throw new UnsupportedOperationException(); }
	@Override
	public ProxiedPlayer getPlayer(String name) { throw new UnsupportedOperationException(); }
	@Override
	public ProxiedPlayer getPlayer(UUID uuid) { throw new UnsupportedOperationException(); }
	@Override
	public Map<String, ServerInfo> getServers() { throw new UnsupportedOperationException(); }
	@Override
	public ConfigurationAdapter getConfigurationAdapter() { throw new UnsupportedOperationException(); }
	@Override
	public void setConfigurationAdapter(ConfigurationAdapter adapter) { throw new UnsupportedOperationException(); }
	@Override
	public ReconnectHandler getReconnectHandler() { throw new UnsupportedOperationException(); }
	@Override
	public void setReconnectHandler(ReconnectHandler handler) { throw new UnsupportedOperationException(); }
	@Override
	public void stop(String reason) { throw new UnsupportedOperationException(); }
	@Override
	public void registerChannel(String channel) { throw new UnsupportedOperationException(); }
	@Override
	public void unregisterChannel(String channel) { throw new UnsupportedOperationException(); }
	@Override
	public Collection<String> getChannels() { throw new UnsupportedOperationException(); }
	@Override
	public String getGameVersion() { throw new UnsupportedOperationException(); }
	@Override
	public int getProtocolVersion() { throw new UnsupportedOperationException(); }
	@Override
	public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { throw new UnsupportedOperationException(); }
	@Override
	public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { throw new UnsupportedOperationException(); }
	@Override
	public int getOnlineCount() { throw new UnsupportedOperationException(); }
	@Override
	public void broadcast(String message) { throw new UnsupportedOperationException(); }
	@Override
	public void broadcast(BaseComponent... message) { throw new UnsupportedOperationException(); }
	@Override
	public void broadcast(BaseComponent message) { throw new UnsupportedOperationException(); }
	@Override
	public Collection<String> getDisabledCommands() { throw new UnsupportedOperationException(); }
	@Override
	public Collection<ProxiedPlayer> matchPlayer(String match) { throw new UnsupportedOperationException(); }
	@Override
	public Title createTitle() { throw new UnsupportedOperationException(); }
	@Override
	public ProxyServer.Unsafe unsafe() { throw new UnsupportedOperationException(); }

	/** Runs tasks on real threads, in real time. */
	private class Scheduler implements TaskScheduler {
		private final ScheduledExecutorService timer = Executors.newScheduledThreadPool(1, BungeeCord::daemon);

		@Override
		public ScheduledTask runAsync(Plugin owner, Runnable task) {
			// Returns null rather than the ScheduledTask BungeeCord hands back, so the run cannot
			// be cancelled through it.
			daemon(task).start();
			return null;
		}

		/** A run that throws is logged, and the task keeps its schedule. */
		@Override
		public ScheduledTask schedule(Plugin owner, Runnable task, long delay, long period, TimeUnit unit) {
			timer.scheduleAtFixedRate(() -> {
				try {
					task.run();
				} catch (Throwable e) {
					logger.log(Level.WARNING, "Task of " + owner.getDescription().getName() + " threw", e);
				}
			}, delay, period, unit);
			// Returns null, unlike BungeeCord, so a caller that keeps the task to cancel it later
			// gets nothing.
			return null;
		}

		@Override
		public void cancel(int id) { throw new UnsupportedOperationException(); }
		@Override
		public void cancel(ScheduledTask task) { throw new UnsupportedOperationException(); }
		@Override
		public int cancel(Plugin owner) { throw new UnsupportedOperationException(); }
		@Override
		public ScheduledTask schedule(Plugin owner, Runnable task, long delay, TimeUnit unit) { throw new UnsupportedOperationException(); }
		@Override
		public TaskScheduler.Unsafe unsafe() { throw new UnsupportedOperationException(); }
	}
}
