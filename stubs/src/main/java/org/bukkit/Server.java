// Stand-in for a Minecraft server running Bukkit plugins: not a game server, only its worlds, players,
// ticks, commands and console, as far as the plugins loaded on it call them.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitRunnable;

public class Server {

    /** Ticks per second measured over the last second; plugins look it up by reflection. */
    public final double[] recentTps = {20};

    private final File folder;
    private final PrintStream out;
    private final Properties properties = new Properties();
    private final long seed;
    private final PluginManager pluginManager = new PluginManager(this);
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, Player> players = new HashMap<>();
    private final List<Player> onlinePlayers = new ArrayList<>();
    // task -> {tick it runs next, period in ticks}
    private final Map<BukkitRunnable, long[]> tasks = new LinkedHashMap<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public void sendMessage(String message) {
            print("[CONSOLE] " + message);
        }
    };
    private long currentTick;
    private long secondStart = System.nanoTime();

    /** A server in the given folder, reading its server.properties there, printing to out. */
    public Server(File folder, PrintStream out) throws IOException {
        this.folder = folder;
        this.out = out;
        File file = new File(folder, "server.properties");
        if (file.exists()) {
            try (Reader reader = new FileReader(file)) {
                properties.load(reader);
            }
        }
        seed = seed(properties.getProperty("level-seed", ""));
        world(getLevelName());
        Bukkit.setServer(this);
    }

    private static long seed(String text) {
        if (text.isEmpty()) return new Random().nextLong();
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return text.hashCode();
        }
    }

    /** The "Minecraft server" behind this Bukkit server: the stand-in is both. */
    public Server getServer() {
        return this;
    }

    public String getName() {
        return "Stand-in";
    }

    public String getVersion() {
        return "stand-in 1.0";
    }

    public String getMotd() {
        return properties.getProperty("motd", "A Minecraft Server");
    }

    public String getIp() {
        return properties.getProperty("server-ip", "");
    }

    public int getPort() {
        return Integer.parseInt(properties.getProperty("server-port", "25565"));
    }

    public int getMaxPlayers() {
        return Integer.parseInt(properties.getProperty("max-players", "20"));
    }

    private String getLevelName() {
        return properties.getProperty("level-name", "world");
    }

    public File getWorldContainer() {
        return folder;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public List<Player> getOnlinePlayers() {
        // Returns a copy that callers may change, unlike Bukkit, which returns an unmodifiable
        // view.
        return new ArrayList<>(onlinePlayers);
    }

    public List<World> getWorlds() {
        return new ArrayList<>(worlds.values());
    }

    private World world(String name) {
        return worlds.computeIfAbsent(name, n -> new World(this, n, seed));
    }

    private Player player(String name) {
        return players.computeIfAbsent(name, n -> new Player(this, n, world(getLevelName())));
    }

    public void broadcastMessage(String message) {
        // Every online player gets the message with no permission check and nothing is returned,
        // whereas Bukkit sends it only to holders of bukkit.broadcast.user and returns the number
        // of recipients.
        for (Player player : onlinePlayers) player.sendMessage(message);
        console.sendMessage(message);
    }

    public void print(String line) {
        out.println(line);
    }

    public void schedule(BukkitRunnable task, long delay, long period) {
        tasks.put(task, new long[] {currentTick + Math.max(1, delay), period});
    }

    /** One tick: the worlds' clocks go on and the tasks that are due run. */
    public void tick() {
        currentTick++;
        for (World world : worlds.values()) world.setFullTime(world.getFullTime() + 1);
        for (Map.Entry<BukkitRunnable, long[]> entry : new ArrayList<>(tasks.entrySet())) {
            long[] timing = entry.getValue();
            if (!entry.getKey().isCancelled() && timing[0] <= currentTick) {
                timing[0] += timing[1];
                entry.getKey().run();
            }
            if (entry.getKey().isCancelled()) tasks.remove(entry.getKey());
        }
        if (currentTick % 20 == 0) {
            long now = System.nanoTime();
            // A real server keeps three averages here, over one, five and fifteen minutes; this
            // array holds only the last second's rate, capped at 20.
            recentTps[0] = Math.min(20, 20 * 1e9 / (now - secondStart));
            secondStart = now;
        }
    }

    /** Runs a command line typed by a player or at the console. */
    public void dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ", -1);
        Command command = pluginManager.getCommand(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        // The boolean that onCommand returns is ignored here, whereas Bukkit sends the command's
        // plugin.yml usage when it is false.
        command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ", -1);
        Command command = pluginManager.getCommand(words[0]);
        if (command == null) return List.of();
        return command.getExecutor().onTabComplete(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** Runs one line typed at the console: a console command of the stand-in, else a command. */
    public void console(String line) throws Exception {
        String[] words = line.trim().split(" +");
        switch (words[0]) {
            case "join" -> {
                Player player = player(words[1]);
                player.setWorld(world(words.length > 2 ? words[2] : getLevelName()));
                if (!onlinePlayers.contains(player)) {
                    onlinePlayers.add(player);
                    pluginManager.callEvent(new PlayerJoinEvent(player));
                }
            }
            case "quit" -> onlinePlayers.remove(player(words[1]));
            case "op" -> player(words[1]).setOp(true);
            case "perm" -> player(words[1]).setPermission(words[2], Boolean.parseBoolean(words[3]));
            case "weather" -> {
                world(words[1]).setStorm(!words[2].equals("clear"));
                world(words[1]).setThundering(words[2].equals("thunder"));
            }
            case "as" -> dispatch(player(words[1]), line.trim().split(" +", 3)[2]);
            case "tab" -> console.sendMessage(String.join(" ", tabComplete(console, line.split("tab ", 2)[1])));
            default -> dispatch(console, line);
        }
    }

    private interface Step {
        void run() throws Exception;
    }

    private static Runnable printingErrors(Step step) {
        return () -> {
            try {
                step.run();
            } catch (Exception e) {
                e.printStackTrace();
            }
        };
    }

    /** java -jar (this jar) (plugin jar)...: loads the plugins and runs 20 ticks a second and the console's lines. */
    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."), System.out);
        ScheduledExecutorService mainThread = Executors.newSingleThreadScheduledExecutor();
        for (String jar : args) mainThread.execute(printingErrors(() -> server.getPluginManager().loadPlugin(new File(jar))));
        mainThread.scheduleAtFixedRate(printingErrors(server::tick), 50, 50, TimeUnit.MILLISECONDS);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            String typed = line;
            if (!typed.isBlank()) mainThread.execute(printingErrors(() -> server.console(typed)));
        }
        mainThread.submit(printingErrors(server.getPluginManager()::disablePlugins)).get();
        System.exit(0);
    }
}
