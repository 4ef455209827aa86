/*
 * Serves one accepted socket. run collects lines until a line containing ";end" completes a
 * message. It then handles the message as a registration, a disconnect, a heartbeat reply or a
 * message to route, and routed messages are raised as a ClientMessageEvent for EventListener. The
 * sendMessage methods write framed lines in the other direction. MessageSocket reads name and
 * lastbeat for its heartbeat, and it calls close to end run.
 */
package me.zero.cc.scb.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

import me.zero.cc.scb.SocketConnector;
import me.zero.cc.scb.event.ClientMessageEvent;

import net.md_5.bungee.BungeeCord;

public class SocketConnectorClient implements Runnable {

	private PrintWriter writer;
	private BufferedReader reader;
	/**
	 * Stays empty until a register line arrives, and is set even if MessageSocket then refuses the
	 * name.
	 */
	public String name = "";
	private boolean doit = true;
	private Socket client;
	public long lastbeat;
	public  String pass;

	public SocketConnectorClient(Socket client) throws IOException {
		this.client = client;
		// Auto-flush sends each println at once.
		writer = new PrintWriter(client.getOutputStream(), true);
		reader = new BufferedReader(new InputStreamReader(client.getInputStream()));
		// Starting the clock here gives a new client two minutes before the heartbeat drops it.
		lastbeat = System.currentTimeMillis();
	}

	public void run() {
		while(doit) {
			if(client.isConnected() && (!client.isClosed())) {
				StringBuilder builder = new StringBuilder();
				String inputLine;
				try {
					while ((inputLine = reader.readLine()) != null) {
						// Lines without ";end" are appended with no separator, so "a;b" followed
						// by ";c;end" becomes "a;b;c;end" before the last four characters are cut.
						if(inputLine.contains(";end")){
							builder.append(inputLine);
							// strip the trailing ";end"
							inputLine = builder.substring(0, builder.length() - 4);
							builder = new StringBuilder();
							// A command is a whole line of its own: "register:...", "disconnect"
							// or "Bungee;<sender>;beat". Anything else is routed, whatever words
							// its text holds.
							if(inputLine.startsWith("register:")){
								// "register:lobby" has two parts and registers with an empty pass,
								// while "register:lobby:tok" passes tok. A pass containing ":"
								// gives more parts and is rejected as a protocol error.
								if(inputLine.split(":").length == 2) {
									name = inputLine.split(":")[1];
									MessageSocket.getInstance().register(name, this, "");
								}else if(inputLine.split(":").length == 3) {
									name = inputLine.split(":")[1];
									MessageSocket.getInstance().register(name, this, inputLine.split(":")[2]);
								}else System.out.println("Protokoll Error from " + this + " Message = [" + inputLine + "]");
							}else if(inputLine.equals("disconnect")){
								System.out.println(name + " disconnects");
								unregister();
								doit = false;
								close();
								break;
							}else if(inputLine.matches("Bungee;[^;]*;beat")){
								if(SocketConnector.config.getBoolean("Settings.debug")) System.out.println("recieved beat after " + (System.currentTimeMillis() - lastbeat) + " ms");
								lastbeat = System.currentTimeMillis();
							}else{
								try {
									// For "lobby;hub;hello" the target is lobby and the message is
									// hello, and the middle field is not used. Fewer than three
									// fields raise the index error that is logged below.
									String target = inputLine.split(";")[0];
									String recmsg = inputLine.split(";")[2];
									BungeeCord.getInstance().getPluginManager().callEvent(new ClientMessageEvent(name, recmsg, target));
								}catch(ArrayIndexOutOfBoundsException e) {
									System.out.println("[SocketConnector-Error] '" + inputLine + "' " + " has wrong size");
								}
							}
						}else builder.append(inputLine);
					}
					// end of stream: the remote side has closed the connection
					if(doit) System.out.println(name + " disconnects");
					// A disconnect line has already cleared doit and unregistered, so it is not
					// logged twice, and this second unregister finds nothing of its own.
					doit = false;
					unregister();
				} catch (IOException e) {
					// Also reached when the heartbeat or a reconnect closes this socket while
					// readLine is waiting.
					System.out.println("Lost connection to " + name);
					e.printStackTrace();
					doit = false;
					unregister();
				}
			}else {
				System.out.println(name + " disconnects");
				doit = false;
			}
		}
	}

	public void close() throws IOException {
		client.close();
	}

	// only drop the registration if it still belongs to this connection
	private void unregister() {
		synchronized (MessageSocket.getInstance()) {
			if(MessageSocket.getInstance().getRegisteredsockets().get(name) == this) MessageSocket.getInstance().disconnect(name);
		}
	}

	public void sendMessage(String data, String servername, String target) {
		writer.println(target + ";" + servername + ";" + data + ";end");
	}

	public void sendMessage(String data, String servername) {
		// Writes "servername;data;end"; for example, sendMessage("beat", "Bungee") sends
		// "Bungee;beat;end".
		writer.println(servername + ";" + data + ";end");
	}

	@Override
	public String toString() {
		return "SocketConnectorClient [name=" + name + ", client=" + client + "]";
	}

	public Socket getClient() {
		return client;
	}

	public String getPass() {
		return pass;
	}

	public void setPass(String pass) {
		this.pass = pass;
	}

}
