/*
 * Logs each ClientMessageEvent when Settings.debug is true; SocketConnector registers it in
 * onEnable.
 */
package me.zero.cc.scc.listener;

import me.zero.cc.scc.SocketConnector;
import me.zero.cc.scc.event.ClientMessageEvent;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public class EventListener implements Listener
{
	
	@EventHandler(priority = EventPriority.NORMAL)
	public void onClientMessageEvent(ClientMessageEvent e)
	{
		if (SocketConnector.config.getBoolean("Settings.debug"))
			System.out.println("recievend event " + e);
	}
	
}
