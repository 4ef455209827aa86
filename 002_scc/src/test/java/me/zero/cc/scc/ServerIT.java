/*
 * These tests run the server plug-in against the proxy plug-in, which runs in a separate Java
 * process in proxy/ with a written config. start clears both folders, starts that process, loads
 * and enables the server plug-in, and registers Seen to record every event. The tests are ordered
 * and share one plugin instance while restarting or killing the proxy process. Checks wait for
 * text in serverLog or proxyLog after a mark, and they read the plug-in's cm connection object and
 * its pass, heartbeat and doit fields by reflection.
 */
package me.zero.cc.scc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.*;
import java.util.*;

import org.bukkit.Bukkit;
import org.bukkit.event.*;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.*;

/**
 * Loads the packaged plug-in from plugins/ through the Bukkit stand-in, beside the proxy plug-in
 * running on the BungeeCord stand-in in a process of its own, as the README starts them.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServerIT {
	/**
	 * Each byte is appended as one char. It is a StringBuffer because plug-in threads also write
	 * to System.out.
	 */
	static final StringBuffer serverLog = new StringBuffer();
	/**
	 * Events are fired from the plug-in's socket-reading task, not from the test thread, so the
	 * list is synchronized.
	 */
	static final List<String> events = Collections.synchronizedList(new ArrayList<>());
	/**
	 * This is replaced on every startProxy, so offsets into it are valid only for the current
	 * proxy process.
	 */
	static StringBuffer proxyLog;
	static Process proxy;
	static JavaPlugin plugin;

	public static class Seen implements Listener {
		@EventHandler
		public void on(Event event) {
			// The parameter type is Event, so callEvent passes this handler every event, and
			// events keeps their toString output in firing order.
			events.add(event.toString());
		}
	}

	@BeforeAll
	static void start() throws Exception {
		for (String folder : List.of("plugins", "proxy")) {
			if (Files.exists(Path.of(folder))) try (var files = Files.walk(Path.of(folder))) {
				files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
		Files.createDirectories(Path.of("proxy/plugins/SocketConnector"));
		Files.copy(Path.of(System.getProperty("proxy.plugin")), Path.of("proxy/plugins/001_scb.jar"));
		// The file is written before the proxy starts, so its plug-in loads it instead of copying
		// the jar's default.
		Files.writeString(Path.of("proxy/plugins/SocketConnector/config.yml"),
				"Settings:\n  debug: true\n  port: 25700\n  whitelist:\n  - 127.0.0.1\n");
		startProxy();
		Files.createDirectories(Path.of("plugins"));
		Files.copy(Path.of(System.getProperty("plugin.jar")), Path.of("plugins/002_scc.jar"));
		PrintStream out = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				serverLog.append((char) b);
				out.write(b);
			}
		}, true));
		// get(0) works because plugins/ holds only the jar copied just above.
		plugin = Bukkit.getServer().getPluginManager().loadPlugins(new File("plugins")).get(0);
		plugin.setEnabled(true);
		// Seen is registered after the enable, so events fired while enabling are not recorded.
		Bukkit.getServer().getPluginManager().registerEvents(new Seen(), plugin);
	}

	static void startProxy() throws Exception {
		StringBuffer log = new StringBuffer();
		proxy = new ProcessBuilder("java", "-jar", System.getProperty("proxy.host")).directory(new File("proxy"))
				.redirectErrorStream(true).start();
		InputStream in = proxy.getInputStream();
		new Thread(() -> {
			try {
				for (int b; (b = in.read()) != -1;) log.append((char) b);
			} catch (IOException e) {
				log.append(e);
			}
		}).start();
		proxyLog = log;
		await(proxyLog, 0, "Enabled plugin SocketConnector");
		// the plug-in opens its port in a task of its own, after it is enabled
		for (int i = 0; i < 50; i++) try (Socket probe = new Socket("127.0.0.1", 25700)) {
			break;
		} catch (ConnectException e) {
			Thread.sleep(100);
		}
	}

	static void proxy(String command) throws IOException {
		// Each command is one line on the proxy's stdin. The flush hands it over at once.
		proxy.getOutputStream().write((command + "\n").getBytes());
		proxy.getOutputStream().flush();
	}

	@AfterAll
	static void endProxy() throws Exception {
		proxy("end");
		// Waiting for the process to exit keeps a following startProxy from racing the old one for
		// the port.
		proxy.waitFor();
	}

	static void await(StringBuffer log, int from, String text) throws InterruptedException {
		// This waits up to 75 s (1500 × 50 ms), because some awaited lines come only after a
		// reconnect or a heartbeat timeout.
		for (int i = 0; i < 1500 && log.indexOf(text, from) < 0; i++) Thread.sleep(50);
		assertTrue(log.indexOf(text, from) >= 0, text + " in:\n" + log.substring(from));
	}

	/**
	 * cm is read anew on each call, because reconnects replace it with a new object.
	 */
	static Object cm(JavaPlugin plugin) throws ReflectiveOperationException {
		Object instance = plugin.getClass().getMethod("getInstance").invoke(null);
		return instance.getClass().getField("cm").get(instance);
	}

	static Object field(Object target, String name) throws ReflectiveOperationException {
		return target.getClass().getField(name).get(target);
	}

	/** A raw client of the proxy: another server. */
	static class Client implements Closeable {
		/**
		 * Field initialisers run before the constructor body, so the socket exists when
		 * setSoTimeout runs.
		 */
		final Socket socket = new Socket("127.0.0.1", 25700);
		final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		final PrintWriter out = new PrintWriter(socket.getOutputStream(), true);

		Client(String name) throws IOException {
			socket.setSoTimeout(5000);
			out.println("register:" + name + ";end");
			assertTrue(next().startsWith("bungee;connected:"));
		}

		String next() throws IOException {
			String line;
			while ("Bungee;beat;end".equals(line = in.readLine()));
			return line;
		}

		public void close() throws IOException {
			out.println("disconnect;end");
			socket.close();
		}
	}

	@Test
	@Order(1)
	void enableRegistersUnderItsName() throws Exception {
		// This is the server plug-in's own config, beside its jar, which must name lobby and the
		// proxy port.
		String config = Files.readString(Path.of("plugins/SocketConnector/config.yml"));
		assertTrue(config.contains("name: lobby") && config.contains("port: 25700"), config);
		await(proxyLog, 0, "lobby has registered!");
		int mark = proxyLog.length();
		proxy("sstatus");
		await(proxyLog, mark, "1 registered Clients connected!");
		await(proxyLog, mark, "lobby (/127.0.0.1:");
		// pass appears only after the connected reply is read, so it is polled.
		for (int i = 0; i < 50 && field(cm(plugin), "pass") == null; i++) Thread.sleep(100);
		assertNotNull(field(cm(plugin), "pass"));
	}

	@Test
	@Order(2)
	void messagesForThisServerBecomeEvents() throws Exception {
		try (Client other = new Client("other")) {
			other.out.println("lobby;other;hello;end");
			other.out.println("all;other;to all;end");
			int mark = serverLog.length();
			// This line is rejected with an illegal-size log line. The after line that follows
			// must still arrive, so one bad line does not stop the reading.
			other.out.println("lobby;other;;x;end");
			other.out.println("lobby;other;after;end");
			await(serverLog, mark, "'' has illegal size");
			// Three events are expected: hello, to all (all reaches lobby too), and after. The bad
			// line yields none.
			for (int i = 0; i < 50 && events.size() < 3; i++) Thread.sleep(100);
			assertEquals(List.of("ClientMessageEvent [sender=other, message=hello]",
					"ClientMessageEvent [sender=other, message=to all]",
					"ClientMessageEvent [sender=other, message=after]"), events);
		}
	}

	@Test
	@Order(3)
	void otherPluginsSendThroughTheConnection() throws Exception {
		try (Client other = new Client("other")) {
			Object cm = cm(plugin);
			cm.getClass().getMethod("sendMessage", String.class, String.class).invoke(cm, "ping", "other");
			// The receiver sees lobby as the sender of the two-argument send.
			assertEquals("lobby;ping;end", other.next());
			// The three-argument form gives other the same line.
			cm.getClass().getMethod("sendMessage", String.class, String.class, String.class).invoke(cm, "pong", "lobby", "other");
			assertEquals("lobby;pong;end", other.next());
		}
	}

	/** Reconnects after the proxy dies without a bye, and when it is down while enabling. */
	@Test
	@Order(4)
	void reconnectsWhenTheProxyDiesOrIsDownAtEnable() throws Exception {
		// Killing the process sends no bye, so the plug-in must notice the loss and register with
		// the new process by itself.
		proxy.destroyForcibly().waitFor();
		startProxy();
		await(proxyLog, 0, "lobby has registered!");
		plugin.setEnabled(false);
		proxy.destroyForcibly().waitFor();
		// Clearing cm makes the next enable find no earlier connection object.
		plugin.getClass().getField("cm").set(plugin, null); // as on a fresh start
		// The plug-in is enabled while the proxy is down, and it must register once startProxy
		// brings the proxy back.
		plugin.setEnabled(true);
		startProxy();
		await(proxyLog, 0, "lobby has registered!");
	}

	@Test
	@Order(5)
	void byeReconnectsOnceTheProxyIsBack() throws Exception {
		Object before = cm(plugin);
		// endProxy sends end, so the plug-in gets a bye. A different cm afterwards shows that a
		// fresh connection was built.
		endProxy();
		startProxy();
		await(proxyLog, 0, "lobby has registered!");
		assertNotSame(before, cm(plugin));
	}

	@Test
	@Order(6)
	void heartbeatIsRefreshedAndATimeoutReconnectsUnderTheSameName() throws Exception {
		Object old = cm(plugin);
		long last = (long) field(old, "heartbeat");
		// This waits up to 70 s for the proxy's beat to change heartbeat.
		for (int i = 0; i < 7000 && (long) field(old, "heartbeat") == last; i++) Thread.sleep(10);
		assertNotEquals(last, field(old, "heartbeat"), "the proxy's beat refreshes the heartbeat");
		// A zero heartbeat makes the plug-in treat the proxy as silent. The proxy then logs both
		// the re-connect under lobby and the loss of the old connection.
		old.getClass().getField("heartbeat").setLong(old, 0);
		int mark = proxyLog.length();
		await(proxyLog, mark, "lobby has re-connected!");
		await(proxyLog, mark, "Lost connection to lobby");
		assertTrue(proxyLog.indexOf("recieved beat after") >= 0, "the server beats");
		Object cm = cm(plugin);
		Field socket = cm.getClass().getDeclaredField("socket");
		socket.setAccessible(true);
		mark = proxyLog.length();
		proxy("sstatus");
		// The private socket of the new cm must be the one listed for lobby, so the old connection
		// was replaced.
		await(proxyLog, mark, "lobby (/127.0.0.1:" + ((Socket) socket.get(cm)).getLocalPort() + ")");
	}

	@Test
	@Order(7)
	void disableDisconnects() throws Exception {
		int mark = proxyLog.length();
		plugin.setEnabled(false);
		// Disabling must send a disconnect, which leaves no registered client.
		await(proxyLog, mark, "lobby disconnects");
		proxy("sstatus");
		await(proxyLog, mark, "0 registered Clients connected!");
	}

	/** Enabled again; after a bye, a client holds the name before the server is back. */
	@Test
	@Order(8)
	void aTakenNameStopsReadingWithoutAReconnect() throws Exception {
		int mark = proxyLog.length();
		plugin.setEnabled(true);
		await(proxyLog, mark, "lobby has registered!");
		endProxy();
		startProxy();
		// This client takes lobby after the bye and before the plug-in is back.
		try (Client taken = new Client("lobby")) {
			await(serverLog, serverLog.length(), "Allready connected!");
			Object cm = cm(plugin);
			assertNotNull(cm, "no reconnect");
			// The plug-in keeps its cm and doit must be false, so after the refusal it stops
			// without reconnecting.
			assertEquals(false, field(cm, "doit"));
		}
	}
}
