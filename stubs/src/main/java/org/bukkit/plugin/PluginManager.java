// Stand-in for the Bukkit server API: loads plugin jars as a server does, and keeps their commands,
// permission defaults and event handlers.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class PluginManager {

    private record Handler(Listener listener, Method method) {
    }

    private final Server server;
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<Handler> handlers = new ArrayList<>();
    private final Map<String, Command> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();

    public PluginManager(Server server) {
        this.server = server;
    }

    /** Reads the jar's (or classes folder's) plugin.yml, creates its main class and enables it. */
    @SuppressWarnings("unchecked")
    public void loadPlugin(File jar) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        String name = description.get("name").toString();
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.get("main").toString())
                .getDeclaredConstructor().newInstance();
        plugin.init(server, name, new File(server.getWorldContainer(), "plugins/" + name));
        Map<String, Object> pluginCommands = (Map<String, Object>) description.getOrDefault("commands", Map.of());
        // Commands start with no executor here, where Bukkit falls back to the plugin itself.
        for (String command : pluginCommands.keySet()) commands.put(command.toLowerCase(), new Command());
        Map<String, Map<String, Object>> permissions =
                (Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of());
        permissions.forEach((permission, entry) -> permissionDefaults.put(permission, String.valueOf(entry.get("default"))));
        plugins.add(plugin);
        server.print("[INFO] Enabling " + name + " " + description.get("version"));
        plugin.onEnable();
    }

    public void disablePlugins() {
        for (JavaPlugin plugin : plugins) plugin.onDisable();
        plugins.clear();
    }

    public Plugin[] getPlugins() {
        return plugins.toArray(new Plugin[0]);
    }

    public Command getCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    /** true, false, op or not op, as plugin.yml gives it; op where it gives none. */
    public String getPermissionDefault(String permission) {
        return permissionDefaults.getOrDefault(permission, "op");
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned and the plugin argument is ignored, whereas Bukkit also
        // finds non-public @EventHandler methods declared in the listener's class.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers.add(new Handler(listener, method));
            }
        }
    }

    /** Hands the event to every handler method that takes its type. */
    public void callEvent(Object event) throws Exception {
        for (Handler handler : handlers) {
            // A handler's exception stops the loop and reaches the caller; Bukkit logs it and
            // calls the remaining handlers.
            if (handler.method().getParameterTypes()[0].isInstance(event)) handler.method().invoke(handler.listener(), event);
        }
    }
}
