// Stand-in for the Bukkit server API: a player on the stand-in server; what he receives is printed with his name.
package org.bukkit.entity;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender {

    private final Server server;
    private final String name;
    private final Map<String, Boolean> permissions = new HashMap<>();
    private World world;
    private boolean op;

    public Player(Server server, String name, World world) {
        this.server = server;
        this.name = name;
        this.world = world;
    }

    @Override
    public String getName() {
        return name;
    }

    public World getWorld() {
        return world;
    }

    public void setWorld(World world) {
        this.world = world;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    public void setPermission(String permission, boolean value) {
        permissions.put(permission, value);
    }

    /** A permission set for the player, else its default in plugin.yml, else whether the player is op. */
    @Override
    public boolean hasPermission(String permission) {
        if (permissions.containsKey(permission)) return permissions.get(permission);
        // Only these exact spellings count; Bukkit also reads forms such as notop or !op.
        return switch (server.getPluginManager().getPermissionDefault(permission)) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !op;
            default -> op;
        };
    }

    @Override
    public void sendMessage(String message) {
        server.print("[" + name + "] " + message);
    }
}
