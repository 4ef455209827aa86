/*
 * Turns plugin events into socket traffic through the MessageSocket singleton. Client messages are
 * routed by their target text, and every player server connection is passed on so registered
 * servers hear of logins and switches.
 */
package me.zero.cc.scb.list;

import me.zero.cc.scb.SocketConnector;
import me.zero.cc.scb.event.ClientMessageEvent;
import me.zero.cc.scb.server.MessageSocket;

import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class EventListener implements Listener {
	
	@EventHandler
	public void onClientMessageEvent(ClientMessageEvent event) {
		if(SocketConnector.config.getBoolean("Settings.debug")) System.out.println("recieved " + event);
		if(event.getTarget().equalsIgnoreCase("all")) {
			MessageSocket.getInstance().sendToAll(event);
		}else if(event.getTarget().contains(",")){
			// A target such as "lobby,game" is split at each comma with no trimming, so a space
			// after a comma becomes part of the name.
			MessageSocket.getInstance().sendToServers(event, event.getTarget().split(","));
		}else MessageSocket.getInstance().sendToServer(event, event.getTarget());
	}
	
	@EventHandler
	public void onServerSwitchEvent(ServerConnectEvent e) {
		MessageSocket.getInstance().sendToAll(e);
	}

}
