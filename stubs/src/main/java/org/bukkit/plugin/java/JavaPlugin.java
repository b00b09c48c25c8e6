// Stand-in for the Bukkit server API: the base class of a plugin, with its config.yml in its data folder and its logger.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin implements Plugin {

    private Server server;
    private String name;
    private File configFile;
    private Logger logger;
    private Map<String, Object> configValues;
    private ConfigurationSection config;

    /** Called by the server once it has created the plugin, before onEnable. */
    public final void init(Server server, String name, File dataFolder) {
        this.server = server;
        this.name = name;
        this.configFile = new File(dataFolder, "config.yml");
        this.logger = new Logger(name, null) {
            @Override
            public void log(LogRecord record) {
                server.print("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
            }
        };
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public String getName() {
        return name;
    }

    public Server getServer() {
        return server;
    }

    public Logger getLogger() {
        return logger;
    }

    public Command getCommand(String name) {
        return server.getPluginManager().getCommand(name);
    }

    public ConfigurationSection getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        configValues = null;
        if (configFile.exists()) {
            try (Reader reader = new FileReader(configFile)) {
                configValues = new Yaml().load(reader);
            } catch (IOException e) {
                // A read failure is thrown here, whereas Bukkit logs it and keeps an empty config.
                throw new UncheckedIOException(e);
            }
        }
        if (configValues == null) configValues = new LinkedHashMap<>();
        // No defaults from the jar's config.yml are attached, unlike Bukkit, so a missing key
        // gives only the caller's fallback.
        config = new ConfigurationSection(configValues);
    }

    public void saveConfig() {
        getConfig();
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try (Writer writer = new FileWriter(configFile)) {
            new Yaml(options).dump(configValues, writer);
        } catch (IOException e) {
            // Bukkit logs a failed save instead of throwing.
            throw new UncheckedIOException(e);
        }
    }

    /** Writes the config.yml in the plugin's jar to its data folder, where there is none yet. */
    public void saveDefaultConfig() {
        if (configFile.exists()) return;
        configFile.getParentFile().mkdirs();
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            Files.copy(in, configFile.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
