/*
 * An immutable proxy event for one message a socket client sent. All three fields are final, set
 * once in the constructor and only read back through getters.
 */
package me.zero.cc.scb.event;

import net.md_5.bungee.api.plugin.Event;

/**
 * A message a client sent for routing: "target;sender;message".
 */
public class ClientMessageEvent extends Event {
	private final String sender;
	private final String message;
	private final String target;

	/**
	 * The parameters come as sender, message, target, which differs from the wire order in the
	 * class comment. Split parts therefore must not be passed positionally.
	 */
	public ClientMessageEvent(String sender, String message, String target) {
		this.sender = sender;
		this.message = message;
		this.target = target;
	}

	public String getSender() {
		return sender;
	}

	public String getMessage() {
		return message;
	}

	public String getTarget() {
		return target;
	}

	@Override
	public String toString() {
		return "ClientMessageEvent [sender=" + sender + ", message=" + message + ", target=" + target + "]";
	}
}
