// Stand-in for the Bukkit server API: a plugin loaded on the server.
package org.bukkit.plugin;

public interface Plugin {

    String getName();
}
