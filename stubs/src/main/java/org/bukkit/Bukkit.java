// Stand-in for the Bukkit server API: static access to the one running server.
package org.bukkit;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

public final class Bukkit {

    private static Server server;

    private Bukkit() {
    }

    public static void setServer(Server server) {
        // Replaces any server set earlier, unlike Bukkit, which throws once a server is set.
        Bukkit.server = server;
    }

    public static Server getServer() {
        return server;
    }

    public static List<Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static int getMaxPlayers() {
        return server.getMaxPlayers();
    }

    public static PluginManager getPluginManager() {
        return server.getPluginManager();
    }

    public static List<World> getWorlds() {
        return server.getWorlds();
    }

    public static void broadcastMessage(String message) {
        server.broadcastMessage(message);
    }
}
