/*
 * Runs the proxy's socket server. A blocking accept loop admits whitelisted hosts and wraps each
 * socket in a SocketConnectorClient, which is read on its own async task. The client stays in the
 * unregistered list until register files it under a name. A heartbeat task, scheduled from the
 * constructor, pings every client each minute and closes those that have been silent for more than
 * two minutes. The send methods look up registered clients by name and write to them, and all
 * locking in these files is done on the instance that getInstance returns.
 */
package me.zero.cc.scb.server;

import java.io.IOException;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import me.zero.cc.scb.SocketConnector;
import me.zero.cc.scb.event.ClientMessageEvent;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.event.ServerConnectEvent;

public class MessageSocket implements Runnable {
	private static final SecureRandom RANDOM = new SecureRandom();
	private ServerSocket socket;
	/**
	 * Host addresses allowed to connect, as checked by checkWhiteList.
	 */
	private List<String> whitelistedHost;
	/**
	 * Both collections are static, and the heartbeat task replaces them with new ones. Code
	 * holding an old reference keeps seeing the old contents. They are read and changed only
	 * under the MessageSocket's lock.
	 */
	private static HashMap<String, SocketConnectorClient> registeredsockets = new HashMap<>();
	private static ArrayList<SocketConnectorClient> unregisted = new ArrayList<>();
	private int port;

	public MessageSocket(List<String> list, int port) {
		this.whitelistedHost = list;
		this.port = port;
		// Building an instance also starts the heartbeat, so each new instance schedules one more
		// heartbeat task.
		runBeatObserver();
	}

	private static void runBeatObserver() {
		// Runs at once and then every minute. Beats go out before the check, so answers to this
		// round are not counted until the next run. With a limit of 120000 ms, a client whose last
		// beat arrived 130 s ago is closed and left out, while one at 90 s is kept.
		BungeeCord.getInstance().getScheduler().schedule(BungeeCord.getInstance().getPluginManager().getPlugin("SocketConnector"), new Runnable() {

			public void run() {
				synchronized (MessageSocket.getInstance()) {
					if(SocketConnector.config.getBoolean("Settings.debug")) System.out.println("checking!");
					for(SocketConnectorClient client : MessageSocket.getInstance().getRegisteredsockets().values()) {
						if(SocketConnector.config.getBoolean("Settings.debug")) System.out.println("sending heartbeat to " + client.name);
						client.sendMessage("beat", "Bungee");
					}
					for(SocketConnectorClient client : MessageSocket.getInstance().getUnregisted()) {
						if(SocketConnector.config.getBoolean("Settings.debug")) System.out.println("sending heartbeat to " + client);
						client.sendMessage("beat", "Bungee");
					}
					// Survivors are copied into fresh collections that then replace the static
					// fields. Closing a dropped client's socket makes its blocked read fail, which
					// ends its read loop.
					HashMap<String, SocketConnectorClient> newclients = new HashMap<>();
					for(SocketConnectorClient client : MessageSocket.getInstance().getRegisteredsockets().values()) {
						if((System.currentTimeMillis() - client.lastbeat) > 1000 * 60 * 2) {
							try {
								if(SocketConnector.config.getBoolean("Settings.debug")) System.out.println("last beat took too long  removing " + client);
								client.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}else newclients.put(client.name, client);
					}
					registeredsockets = newclients;
					ArrayList<SocketConnectorClient> unregis = new ArrayList<>();
					for(SocketConnectorClient client : MessageSocket.getInstance().getUnregisted()) {
						if((System.currentTimeMillis() - client.lastbeat) > 1000 * 60 * 2) {
							try {
								if(SocketConnector.config.getBoolean("Settings.debug")) System.out.println("last beat took too long  removing " + client);
								client.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}else unregis.add(client);
					}
					unregisted = unregis;
				}
			}
		}, 0, 1, TimeUnit.MINUTES);
	}

	/**
	 * Blocks the calling thread while it accepts connections. Any IOException ends the loop and
	 * the server, including the one accept throws once close shuts the server socket.
	 */
	public void run() {
		try {
			socket = new ServerSocket(port);
			while (true) {
				Socket client = socket.accept();
				handleConnection(client);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public synchronized void handleConnection(Socket client) throws IOException {
		// Only an exact, case-insensitive match of the textual host address is admitted; any other
		// host is closed at once.
		if(checkWhiteList(client.getInetAddress().getHostAddress())) {
			System.out.println("[SocketConnector] IP(" + client.getInetAddress().getHostAddress() + ") connected");
			SocketConnectorClient nclient = new SocketConnectorClient(client);
			// Reading runs as an async task so the accept loop is not held by this client. The
			// client is added to the unregistered list first, so that its register removes it.
			unregisted.add(nclient);
			BungeeCord.getInstance().getScheduler().runAsync(BungeeCord.getInstance().getPluginManager().getPlugin("SocketConnector"), nclient);
		}else {
			System.out.println("[ERROR SocketConnector] IP(" + client.getInetAddress().getHostAddress() + ") tryed to connect but isnt whitelisted");
			client.close();
		}
	}

	/**
	 * Sends bye to every registered client, then shuts the server socket, which ends the accept
	 * loop in run.
	 */
	public synchronized void close() throws IOException {
		for(String server : registeredsockets.keySet()) {
			registeredsockets.get(server).sendMessage("bye", "bungee");
		}
		socket.close();
	}

	// unpredictable token a client must present to take over its name on reconnect
	private static String createPass() {
		// 130 random bits written in base 32 give a token of at most 26 characters.
		return new BigInteger(130, RANDOM).toString(32);
	}

	/**
	 * The name decides one of three outcomes. A free name is taken, and the client leaves the
	 * unregistered list. A taken name whose stored token matches pass, ignoring case, closes the
	 * old connection and hands the name to this client. Any other pass gets "allready_connected"
	 * and the socket is closed. Both successful cases issue a fresh token and send it back as
	 * "connected:<token>", so each token serves for one reconnect.
	 */
	public synchronized void register(String name, SocketConnectorClient client, String pass) throws IOException {
		if(!registeredsockets.containsKey(name)) {
			registeredsockets.put(name, client);
			unregisted.remove(client);
			System.out.println(name + " has registered!");
			client.setPass(createPass());
			client.sendMessage("connected:" + client.getPass(), "bungee");
		}else if(registeredsockets.get(name).getPass().equalsIgnoreCase(pass)){
			System.out.println(name + " has re-connected!");
			// The old connection's read then fails, and its unregister sees that the map no longer
			// points to it, so the new entry stays.
			registeredsockets.get(name).close();
			registeredsockets.remove(name);
			registeredsockets.put(name, client);
			unregisted.remove(client);
			client.setPass(createPass());
			client.sendMessage("connected:" + client.getPass(), "bungee");
		}else{
			System.out.println(name + " is allready registered!");
			client.sendMessage("allready_connected", "bungee");
			client.close();
			unregisted.remove(client);
		}
	}

	/**
	 * Returns the instance held in the plugin's static field; every synchronized block in these
	 * files locks on this object.
	 */
	public static MessageSocket getInstance() {
		return SocketConnector.msocket;
	}

	private boolean checkWhiteList(String ip) {
		boolean match = false;
		for(String wip : whitelistedHost) {
			if(wip.equalsIgnoreCase(ip)) match = true;
		}
		return match;
	}

	/**
	 * Removes by name whichever connection holds it; SocketConnectorClient checks ownership before
	 * calling this.
	 */
	public synchronized void disconnect(String name) {
		registeredsockets.remove(name);
	}

	public synchronized void sendToAll(ClientMessageEvent e) {
		for(String server : registeredsockets.keySet()) {
			registeredsockets.get(server).sendMessage(e.getMessage(), e.getSender());
		}
	}

	public synchronized void sendToServer(ClientMessageEvent e, String server) {
		// An unknown name is logged, and the message is dropped.
		if(registeredsockets.containsKey(server)) registeredsockets.get(server).sendMessage(e.getMessage(), e.getSender());
		else System.out.println("[SocketConnector-Error] Server '" + server + "' not found!");
	}
	
	public synchronized void sendToServers(ClientMessageEvent e, String[] servers) {
		for(String name : servers) {
			// Names are handled in order, and each unknown one is logged on its own.
			if(registeredsockets.containsKey(name)) registeredsockets.get(name).sendMessage(e.getMessage(), e.getSender());
			else System.out.println("[SocketConnector-Error] Server '" + name + "' not found!");
		}
	}

	public HashMap<String, SocketConnectorClient> getRegisteredsockets() {
		return registeredsockets;
	}

	public ArrayList<SocketConnectorClient> getUnregisted() {
		return unregisted;
	}

	/**
	 * A player who already has a server is switching, so every registered client gets
	 * "switch:<uuid>:<target>". A player with no server yet is logging in. The target server gets
	 * "login:<uuid>", and every other registered client gets a switch line that names the target
	 * twice. If the target has no registered client, only a log line is written.
	 */
	public synchronized void sendToAll(ServerConnectEvent e) {
		if(e.getPlayer().getServer() != null) {
			for(String name : registeredsockets.keySet()) {
				registeredsockets.get(name).sendMessage("switch:"+e.getPlayer().getUniqueId()+":" + e.getTarget().getName(), "bungee");
				if(SocketConnector.config.getBoolean("Settings.debug")) System.out.println("sending switch event (switch:"+e.getPlayer().getUniqueId()+":" + e.getTarget().getName() + ")");
			}
		}else if(e.getPlayer() != null){
			if(registeredsockets.get(e.getTarget().getName()) != null) {
				registeredsockets.get(e.getTarget().getName()).sendMessage("login:"+e.getPlayer().getUniqueId(), "bungee");
				for(SocketConnectorClient client : registeredsockets.values()) {
					if(!client.name.equalsIgnoreCase(e.getTarget().getName())) client.sendMessage("switch:"+e.getPlayer().getUniqueId()+":" + e.getTarget().getName() + ":" + e.getTarget().getName(), "bungee");
				}
				if(SocketConnector.config.getBoolean("Settings.debug")) System.out.println("login event to server " + e.getTarget().getName());
			}else System.out.println("Failed to find client " + e.getTarget().getName());
		}
	}
}
