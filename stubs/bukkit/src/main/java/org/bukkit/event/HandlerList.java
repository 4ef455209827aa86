/*
 * Stand-in for the Bukkit API, which no registry serves: only the members that the plug-ins call.
 */
package org.bukkit.event;

/** The handlers of an event type; the stand-in's PluginManager keeps them itself. */
public class HandlerList {
}
