/*
 * Client side of a line-based protocol in which each message ends in ";end". The constructor opens
 * the socket, sends a register line and starts the heartbeat clock. run then reads on its own
 * thread until doit is false: it joins lines into messages, updates heartbeat on each, handles the
 * proxy's bye, beat, allready_connected and connected: replies, and fires ClientMessageEvent for
 * all else. On bye, end of stream or an I/O error it clears doit and isconnected and asks the
 * plugin to reconnect. SocketConnector reads the public fields from other threads.
 */
package me.zero.cc.scc.connect;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Date;

import me.zero.cc.scc.SocketConnector;
import me.zero.cc.scc.event.ClientMessageEvent;

import org.bukkit.Bukkit;

public class ConnectionManager implements Runnable
{

	private Socket socket;
	private PrintWriter writer;
	private BufferedReader reader;
	
	/**
	 * Loop flag for run; false stops reading after the current message.
	 */
	public boolean doit = true;
	public boolean isconnected = false;
	
	/**
	 * Set from a "connected:<pass>" reply, then passed to the next manager as oldpass.
	 */
	public String pass = null;
	private String oldpass = null;
	/**
	 * Time in ms of the last full message received, or of construction; the plugin's timer counts
	 * two minutes from it.
	 */
	public long heartbeat;
	
	public ConnectionManager(String ip, int port, String name) throws UnknownHostException, IOException
	{
		this(ip, port, name, null);
	}
	
	public ConnectionManager(String ip, int port, String name, String oldpass) throws UnknownHostException, IOException
	{
		// Set first, so register presents the pass and takes the name over.
		this.oldpass = oldpass;
		this.socket = new Socket(ip, port);
		this.reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		// Autoflush makes each println go out at once.
		this.writer = new PrintWriter(socket.getOutputStream(), true);
		register(name);
		// Set after register, so a new connection starts with a fresh two-minute window.
		heartbeat = System.currentTimeMillis();
	}
	
	
	@Override
	public void run()
	{
		String inputLine;
		while (doit)
		{
			// Lines without ";end" are joined with no line break, e.g. "Lobby;hel" then "lo;end"
			// gives "Lobby;hello".
			StringBuilder builder = new StringBuilder();
			try
			{
						// messages are "sender;message;end" and may span several lines
						while ((inputLine = reader.readLine()) != null)
						{
							if (inputLine.contains(";end"))
							{
								builder.append(inputLine);
								inputLine = builder.toString().replace(";end", "");
								builder = new StringBuilder();
								
								
								// For "Bungee;beat;end" this gives sender "Bungee" and msg "beat";
								// text with no ";" throws ArrayIndexOutOfBoundsException, caught
								// below.
								String sender = inputLine.split(";")[0];
								String msg = inputLine.split(";")[1];
								
								long lastheartbeat = heartbeat;
								// Any complete message, not only a beat, counts as a heartbeat.
								heartbeat = System.currentTimeMillis();
								if (sender.equalsIgnoreCase("bungee"))
								{
									if (msg.equalsIgnoreCase("bye"))
									{
										doit = false;
										isconnected = false;
										// 100 ticks, about 5 seconds, before the first reconnect
										// try.
										SocketConnector.getInstance().startReConnect("bungee is restarting " + new Date(), 100);
									}
									else if (msg.equalsIgnoreCase("beat"))
									{
										if (SocketConnector.config.getBoolean("Settings.debug"))
											System.out.println("recieved beat after " + (System.currentTimeMillis() - lastheartbeat) + " ms");
										heartbeat = System.currentTimeMillis();
									}
									else if (msg.equalsIgnoreCase("allready_connected"))
									{
										// Stops reading without asking for a reconnect here.
										doit = false;
										System.out.println("Allready connected!");
										isconnected = false;
										
									}
									else if (msg.contains("connected:"))
									{
										System.out.println("connected");
										// "connected:abc" stores pass "abc".
										pass = msg.split(":")[1];
									}
									else
									{
										Bukkit.getServer().getPluginManager().callEvent(new ClientMessageEvent(sender, msg));
									}
								}
								else
								{
									Bukkit.getServer().getPluginManager().callEvent(new ClientMessageEvent(sender, msg));
								}
							}
							else
								builder.append(inputLine);
						}
						// end of stream: the proxy closed the connection without a bye
						if (doit)
						{
							doit = false;
							isconnected = false;
							SocketConnector.getInstance().startReConnect("connection closed " + new Date(), 200);
						}
			} catch (SocketException e)
			{
				e.printStackTrace();
				System.out.println("lost connection to bungee... retry");
				doit = false;
				isconnected = false;
				SocketConnector.getInstance().startReConnect("SocketException bungee is restarting " + new Date(), 200);
			} catch (ArrayIndexOutOfBoundsException e)
			{
				// Only this message is lost; the outer loop starts again with a new builder on the
				// same socket.
				e.printStackTrace();
				System.out.println("'" + builder.toString() + "' has illegal size");
			} catch (IOException e)
			{
				e.printStackTrace();
				System.out.println("IOerror lost connection to bungee... retry");
				doit = false;
				isconnected = false;
				SocketConnector.getInstance().startReConnect("IOException bungee is restarting " + new Date(), 200);
			}
		}
		
	}
	
	public void sendBye()
	{
		// write has no line end and is not autoflushed, so flush sends it before close.
		writer.write("disconnect;end");
		writer.flush();
		writer.close();
	}
	
	public void register(String name)
	{
		if (oldpass != null)
			writer.println("register:" + name + ":" + oldpass + ";end");
		else
			writer.println("register:" + name + ";end");
	}
	
	public void sendMessage(String data, String sender, String target)
	{
		// Order is target, sender, data; e.g. sendMessage("beat", "Bungee") sends
		// "Bungee;<name>;beat;end".
		writer.println(target + ";" + sender + ";" + data + ";end");
	}
	
	public void sendMessage(String data, String target)
	{
		writer.println(target + ";" + SocketConnector.config.getString("Settings.name") +";" + data + ";end");
	}

}
