/*
 * Stand-in for the Bukkit API, which no registry serves: only the members that the plug-ins call.
 */
package org.bukkit.event;

public abstract class Event {
	/** The stand-in calls every handler on the thread that fires the event, whichever the flag. */
	public Event(boolean isAsync) {
	}

	public abstract HandlerList getHandlers();
}
