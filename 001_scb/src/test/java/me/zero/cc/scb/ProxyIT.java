/*
 * These are integration tests of the proxy plug-in. start empties plugins/, copies in the jar
 * named by the plugin.jar property, copies System.out into log, and starts BungeeCord. Each test
 * connects over loopback with Client, whose next skips heartbeat lines, and checks the replies or
 * the log text written after a recorded mark. registered() reads the plug-in's live registration
 * map by reflection. The order annotations run the status test first and the shutdown test last.
 */
package me.zero.cc.scb;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.lang.reflect.Proxy;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;

import org.junit.jupiter.api.*;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.CommandSender;

/** Loads the packaged plug-in from plugins/ through the BungeeCord stand-in and talks to it over loopback. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ProxyIT {
	/**
	 * This must equal the port in the jar's default config.yml, which
	 * enableWritesDefaultConfigAndRegistersCommand checks.
	 */
	static final int PORT = 25700;
	/**
	 * Tests record log.size() as a mark and search only the text after it, so output from an
	 * earlier test cannot satisfy a later check.
	 */
	static final ByteArrayOutputStream log = new ByteArrayOutputStream();
	static BungeeCord proxy;

	@BeforeAll
	static void start() throws IOException {
		Path plugins = Path.of("plugins");
		if (Files.exists(plugins)) try (var files = Files.walk(plugins)) {
			// Paths are deleted deepest first (reverse order), so each folder is already empty
			// when File.delete reaches it. A config.yml left by an earlier run would otherwise
			// stop the default one from being written.
			files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
		Files.createDirectories(plugins);
		Files.copy(Path.of(System.getProperty("plugin.jar")), plugins.resolve("001_scb.jar"));
		PrintStream out = System.out;
		// Every byte goes to both log and the real stdout. The PrintStream's autoflush keeps log
		// current for awaitLog.
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				log.write(b);
				out.write(b);
			}
		}, true));
		proxy = new BungeeCord();
		proxy.start();
	}

	static class Client implements Closeable {
		final Socket socket;
		final BufferedReader in;
		final PrintWriter out;

		Client(String host) throws IOException {
			// Binding the local side to host sets the source IP that the plug-in compares with its
			// whitelist.
			socket = new Socket("127.0.0.1", PORT, InetAddress.getByName(host), 0);
			// A missing reply then fails readLine with SocketTimeoutException after 5 s instead of
			// hanging the run.
			socket.setSoTimeout(5000);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			out = new PrintWriter(socket.getOutputStream(), true);
		}

		static Client register(String name) throws IOException {
			Client client = new Client("127.0.0.1");
			client.out.println("register:" + name + ";end");
			assertTrue(client.next().startsWith("bungee;connected:"));
			return client;
		}

		/** The next line that is not a heartbeat. */
		String next() throws IOException {
			String line;
			while ("Bungee;beat;end".equals(line = in.readLine()));
			return line;
		}

		public void close() throws IOException {
			// The disconnect line makes the proxy drop the registration, as
			// disconnectOrTheEndOfStreamDropsTheRegistration checks.
			out.println("disconnect;end");
			socket.close();
		}
	}

	static void awaitLog(int from, String text) throws InterruptedException {
		// This polls up to 50 times at 100 ms, about 5 s, then asserts once more so that a timeout
		// fails with the text as its message.
		for (int i = 0; i < 50 && !log.toString().substring(from).contains(text); i++) Thread.sleep(100);
		assertTrue(log.toString().substring(from).contains(text), text);
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> registered() throws ReflectiveOperationException {
		// The plug-in's classes come from its jar's class loader, so MessageSocket is loaded
		// through that loader. Loading it from the test's own loader would not give the class
		// whose instance the plug-in uses.
		Class<?> socket = proxy.getPluginManager().getPlugin("SocketConnector").getClass().getClassLoader()
				.loadClass("me.zero.cc.scb.server.MessageSocket");
		// getInstance is static, so invoke takes null as its target.
		Object instance = socket.getMethod("getInstance").invoke(null);
		// Keys are registered names. The values expose the public lastbeat field that the
		// heartbeat test writes.
		return (Map<String, Object>) socket.getMethod("getRegisteredsockets").invoke(instance);
	}

	@Test
	void enableWritesDefaultConfigAndRegistersCommand() throws IOException {
		String config = Files.readString(Path.of("plugins/SocketConnector/config.yml"));
		// The file exists only because the first enable wrote the jar's default after start had
		// emptied plugins/.
		assertTrue(config.contains("port: " + PORT) && config.contains("- 127.0.0.1"), config);
		assertTrue(proxy.getPluginManager().getCommands().stream().anyMatch(c -> c.getKey().equals("sstatus")));
	}

	@Test
	void hostOffTheWhitelistIsClosed() throws Exception {
		int mark = log.size();
		try (Socket socket = new Socket("127.0.0.1", PORT, InetAddress.getByName("127.0.0.2"), 0)) {
			socket.setSoTimeout(5000);
			// A return of -1 means the proxy closed the connection without sending a byte.
			assertEquals(-1, socket.getInputStream().read());
		}
		awaitLog(mark, "IP(127.0.0.2) tryed to connect but isnt whitelisted");
	}

	@Test
	void registerTakesANameAndOnlyThePassTakesItOver() throws IOException {
		Client first = new Client("127.0.0.1");
		first.out.println("register:regA;end");
		// The connected reply carries a pass made of word characters, and group 1 keeps it for the
		// takeover below.
		Matcher connected = Pattern.compile("bungee;connected:(\\w+);end").matcher(first.next());
		assertTrue(connected.matches());
		// Both a bare re-register and one with a wrong pass get allready_connected, and then the
		// connection is closed (null).
		for (String line : List.of("register:regA;end", "register:regA:wrong;end")) {
			Client other = new Client("127.0.0.1");
			other.out.println(line);
			assertEquals("bungee;allready_connected;end", other.next());
			assertNull(other.next());
		}
		Client second = new Client("127.0.0.1");
		// Only register:name:pass with the issued pass takes the name over. The new reply carries
		// a different pass, and the first connection is closed.
		second.out.println("register:regA:" + connected.group(1) + ";end");
		String again = second.next();
		assertTrue(again.startsWith("bungee;connected:") && !again.contains(connected.group(1)), again);
		assertNull(first.next());
		second.close();
	}

	@Test
	void messagesAreRoutedByTarget() throws Exception {
		try (Client a = Client.register("routeA"); Client b = Client.register("routeB");
				Client c = Client.register("routeC"); Client sender = Client.register("routeS")) {
			// Lines read target;sender;text;end. Each receiver sees routeS in place of x, so the
			// registered name replaces the sender field, and the target all reaches each of a, b
			// and c.
			sender.out.println("all;x;hello;end");
			for (Client client : List.of(a, b, c)) assertEquals("routeS;hello;end", client.next());
			// With comma-separated targets, each listed name gets the message. routeC must not
			// receive this one, because its next line has to be one.
			sender.out.println("routeA,routeB;x;two;end");
			sender.out.println("routeC;x;one;end");
			assertEquals("routeS;two;end", a.next());
			assertEquals("routeS;two;end", b.next());
			assertEquals("routeS;one;end", c.next());
			// Texts that look like control words are still delivered as plain message text when
			// they sit in the text field.
			for (String text : List.of("a beat", "disconnect me", "register:me")) {
				sender.out.println("routeA;x;" + text + ";end");
				assertEquals("routeS;" + text + ";end", a.next());
			}
			int mark = log.size();
			sender.out.println("nobody;x;lost;end");
			awaitLog(mark, "Server 'nobody' not found!");
			sender.out.println("routeA;short;end");
			// A line with three fields instead of four is logged as a size error and is not
			// delivered.
			awaitLog(mark, "'routeA;short'  has wrong size");
		}
	}

	@Test
	void heartbeatDropsSilentClientsAndKeepsBeatingOnes() throws Exception {
		try (Client silent = Client.register("beatSilent"); Client beating = Client.register("beatOn")) {
			Map<String, Object> clients = registered();
			// Setting lastbeat to zero for every client makes both look silent to the proxy's next
			// heartbeat check.
			for (Object client : clients.values()) client.getClass().getField("lastbeat").setLong(client, 0);
			beating.out.println("Bungee;beatOn;beat;end");
			Object on = clients.get("beatOn");
			// Only beatOn answers with a beat, which sets its lastbeat again. This loop waits
			// until it is nonzero before the beat below is awaited.
			for (int i = 0; i < 50 && on.getClass().getField("lastbeat").getLong(on) == 0; i++) Thread.sleep(100);
			// The next proxy beat can be far off, so the 5 s timeout is raised for these reads.
			silent.socket.setSoTimeout(65000);
			beating.socket.setSoTimeout(65000);
			assertEquals("Bungee;beat;end", silent.in.readLine());
			// After the beat the proxy closes the silent client, while beatOn stays registered.
			assertNull(silent.next());
			assertEquals("Bungee;beat;end", beating.in.readLine());
			for (int i = 0; i < 50 && registered().containsKey("beatSilent"); i++) Thread.sleep(100);
			assertFalse(registered().containsKey("beatSilent"));
			assertTrue(registered().containsKey("beatOn"));
		}
	}

	@Test
	void disconnectOrTheEndOfStreamDropsTheRegistration() throws Exception {
		Client client = Client.register("discA");
		client.out.println("disconnect;end");
		Client closed = Client.register("discB");
		// Half-closing the output gives the proxy an end of stream without a disconnect line. Both
		// ways must free the name.
		closed.socket.shutdownOutput();
		for (int i = 0; i < 50 && (registered().containsKey("discA") || registered().containsKey("discB")); i++) Thread.sleep(100);
		assertFalse(registered().containsKey("discA"));
		assertFalse(registered().containsKey("discB"));
	}

	@Test
	@Order(1)
	void statusListsClientsOnlyWithPermission() throws IOException {
		try (Client unnamed = new Client("127.0.0.1"); Client named = Client.register("statusA")) {
			int mark = log.size();
			proxy.console("sstatus");
			String expected = String.join("\n", "[SocketConnector] 1 registered Clients connected!",
					"[SocketConnector] statusA (/127.0.0.1:" + named.socket.getLocalPort() + "),",
					"[SocketConnector] 1 unregistered Clients connected!",
					"[SocketConnector] /127.0.0.1:" + unnamed.socket.getLocalPort() + ",");
			assertTrue(log.toString().substring(mark).contains(expected), log.toString().substring(mark));
			List<Object> got = new ArrayList<>();
			// hasPermission returns false, and the arguments of every other call are recorded, so
			// an empty got shows that nothing was sent to this sender.
			CommandSender player = (CommandSender) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] {CommandSender.class}, (self, method, args) -> method.getName().equals("hasPermission") ? false : got.add(args));
			proxy.getPluginManager().dispatchCommand(player, "sstatus");
			assertEquals(List.of(), got);
		}
	}

	@Test
	void connectSendsLoginThenSwitches() throws IOException {
		// This is the offline-mode UUID for the name steve, so the expected ids can be built here.
		String id = UUID.nameUUIDFromBytes("OfflinePlayer:steve".getBytes(StandardCharsets.UTF_8)).toString();
		try (Client lobby = Client.register("lobby"); Client game = Client.register("game")) {
			proxy.console("connect steve lobby");
			// On a first connect, the target server gets a login line and the other registered
			// server gets a switch line naming lobby twice.
			assertEquals("bungee;login:" + id + ";end", lobby.next());
			assertEquals("bungee;switch:" + id + ":lobby:lobby;end", game.next());
			proxy.console("connect steve game");
			// On a later switch, both servers get the same line, which names only the new server.
			assertEquals("bungee;switch:" + id + ":game;end", lobby.next());
			assertEquals("bungee;switch:" + id + ":game;end", game.next());
		}
	}

	@Test
	@Order(Integer.MAX_VALUE)
	void endSaysByeAndClosesThePort() throws Exception {
		Client client = Client.register("endA");
		proxy.stop();
		assertEquals("bungee;bye;end", client.next());
		boolean refused = false;
		// Connections keep succeeding until the listening socket is closed. A ConnectException
		// within about 5 s shows that the port was released.
		for (int i = 0; i < 50 && !refused; i++) {
			try (Socket socket = new Socket("127.0.0.1", PORT)) {
				Thread.sleep(100);
			} catch (ConnectException e) {
				refused = true;
			}
		}
		assertTrue(refused);
	}
}
