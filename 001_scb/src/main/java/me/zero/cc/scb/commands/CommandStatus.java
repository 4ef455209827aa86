/*
 * Answers the sstatus command for senders holding the socketconnector.status permission, using the
 * shared MessageSocket. It first reports the count of registered clients and a list of them, each
 * as name (address:port). It then reports the count of clients that have not registered yet and a
 * list of their address:port. Senders without the permission get no reply.
 */
package me.zero.cc.scb.commands;

import me.zero.cc.scb.server.MessageSocket;
import me.zero.cc.scb.server.SocketConnectorClient;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.plugin.Command;

public class CommandStatus extends Command {

	public CommandStatus() {
		super("sstatus");
	}

	public void execute(CommandSender sender, String[] args) {
		if(sender.hasPermission("socketconnector.status")) {
			// The counts and the list below are read from the shared collections under the
			// MessageSocket's lock, so the heartbeat task cannot replace them in between.
			synchronized (MessageSocket.getInstance()) {
				sender.sendMessage(new TextComponent("§f[§6SocketConnector§f] " + MessageSocket.getInstance().getRegisteredsockets().size() + " registered Clients connected!"));
				// Each entry ends with a comma and a space.
				StringBuilder builder = new StringBuilder();
				for(String name : MessageSocket.getInstance().getRegisteredsockets().keySet()) {
					builder.append(MessageSocket.getInstance().getRegisteredsockets().get(name).name + " (" +
				              MessageSocket.getInstance().getRegisteredsockets().get(name).getClient().getInetAddress() + ":" +
				              MessageSocket.getInstance().getRegisteredsockets().get(name).getClient().getPort() + "), ");
				}
				// An empty list is sent as it is, because cutting one character from an empty
				// builder would throw. Otherwise only the final space is cut, and the last comma
				// stays.
				if(builder.length() <= 1) sender.sendMessage(new TextComponent("§f[§6SocketConnector§f] " + builder.toString()));
				else sender.sendMessage(new TextComponent("§f[§6SocketConnector§f] " + builder.substring(0, builder.length() - 1)));
				sender.sendMessage(new TextComponent("§f[§6SocketConnector§f] " + MessageSocket.getInstance().getUnregisted().size() + " unregistered Clients connected!"));
				builder = new StringBuilder();
				for(SocketConnectorClient client : MessageSocket.getInstance().getUnregisted()) {
					builder.append(client.getClient().getInetAddress() + ":" +
				              client.getClient().getPort() + ", ");
				}
				// The trimming is the same as above, with the length test written the other way
				// round: any non-empty text loses its last character.
				if(builder.length() >= 1) sender.sendMessage(new TextComponent("§f[§6SocketConnector§f] " + builder.substring(0, builder.length() - 1)));
				else sender.sendMessage(new TextComponent("§f[§6SocketConnector§f] " + builder.toString()));
			}
		}
	}
}
