package me.zero.cc.scc.event;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * A message another server sent to this one through Bungee. Fired from the task that reads the
 * socket, so it is asynchronous.
 */
public class ClientMessageEvent extends Event
{
	private static final HandlerList handlers = new HandlerList();
	private final String sender;
	private final String message;
	
	public ClientMessageEvent(String sender, String message)
	{
		super(true);
		this.sender = sender;
		this.message = message;
	}
	
	public String getSender()
	{
		return sender;
	}
	
	public String getMessage()
	{
		return message;
	}
	
	@Override
	public HandlerList getHandlers()
	{
		return handlers;
	}
	
	public static HandlerList getHandlerList()
	{
		return handlers;
	}
	
	@Override
	public String toString()
	{
		return "ClientMessageEvent [sender=" + sender + ", message=" + message + "]";
	}
	
}
