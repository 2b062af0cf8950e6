// Stand-in for an online player of the Minecraft server.
package org.bukkit.entity;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender {

    private final Server server;
    private final String name;
    private final boolean op;
    private final Set<String> granted = new HashSet<>();
    private boolean online = true;

    public Player(Server server, String name, boolean op) {
        this.server = server;
        this.name = name;
        this.op = op;
    }

    public String getName() {
        return name;
    }

    public boolean isOp() {
        return op;
    }

    public boolean isOnline() {
        return online;
    }

    public boolean hasPermission(String node) {
        return granted.contains(node) || server.permissionDefault(node, op);
    }

    @Override
    public void sendMessage(String message) {
        // Printed to the console after the name, where Bukkit shows it in the player's chat.
        server.print(name + ": " + message);
    }

    public void grant(String node) {
        granted.add(node);
    }

    public void quit() {
        online = false;
    }
}
