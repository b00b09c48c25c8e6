/*
 * Sends configured chat messages to players on a Bukkit server, both on repeating timers and when
 * a player joins. reloadPluginConfig loads the flag fields first. scheduleAllMessages then parses
 * messages.interval into TimedMessage groups keyed by interval seconds and starts one repeating
 * task per group, and each task rotates through its own list. Join handling rereads the per-world
 * and global join lists on every join and sends up to a configured number of them. Both paths
 * expand %...% placeholders through replacePlaceholders and translate '&' colour codes. The reload
 * and toggle subcommands rerun these steps, and scheduleAllMessages cancels existing tasks itself,
 * so repeated calls replace timers instead of adding more.
 */
package com.yourname.automessages999;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Registered in onEnable as its own event listener and command executor. The join handler, the
 * timer tasks and the commands all read and change the state held in the fields below.
 */
public class AutoMessages999 extends JavaPlugin implements Listener, TabExecutor {

    // Plugin state fields
    private boolean enabled;
    /**
     * Shuffles both the interval rotation, once per scheduling pass, and the applicable join
     * messages, on every join.
     */
    private boolean randomOrder;
    /**
     * Turns on info logs from the interval tasks, which are throttled through lastDebugLogTime,
     * and an unthrottled note when a join finds no message for the player's world.
     */
    private boolean debugLogging;
    /**
     * When true, each timer waits one full interval before its first run; otherwise its first
     * message goes out right after scheduling.
     */
    private boolean delayFirstMessage;

    // Scheduled messages: interval (seconds) -> list of TimedMessage
    private final Map<Integer, List<TimedMessage>> scheduledMessages = new HashMap<>();
    // Running BukkitRunnable tasks
    private final List<BukkitRunnable> runningTasks = new ArrayList<>();

    // Used for debug logging throttling
    private long lastDebugLogTime = 0L;
    /**
     * Minimum gap in milliseconds between debug lines from the interval tasks. The last-log
     * timestamp is shared, so all tasks together log at most once per 10 seconds.
     */
    private static final long DEBUG_LOG_INTERVAL_MS = 10_000L;

    // Server start time for uptime calculation
    private final long serverStartTime = System.currentTimeMillis();

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only if none exists yet, so the reload below always has a
        // file to read.
        saveDefaultConfig();
        // Must come before scheduling, which reads enabled, randomOrder and delayFirstMessage.
        reloadPluginConfig();

        // Register events and commands
        getServer().getPluginManager().registerEvents(this, this);
        // The same object handles the command, so onCommand below serves /automessages.
        getCommand("automessages").setExecutor(this);

        // Schedule all timed messages
        scheduleAllMessages();

        getLogger().info("AutoMessages999 has been enabled!");
    }

    @Override
    public void onDisable() {
        // Stops every interval timer so that none fire after the plugin is disabled.
        cancelAllTasks();
        getLogger().info("AutoMessages999 has been disabled!");
    }

    private void reloadPluginConfig() {
        // Rereads config.yml from disk before the fields are refreshed; the default passed to each
        // getBoolean applies when its key is absent.
        reloadConfig();
        enabled = getConfig().getBoolean("messages.enabled", true);
        randomOrder = getConfig().getBoolean("settings.random-order", false);
        debugLogging = getConfig().getBoolean("settings.debug-logging", false);
        delayFirstMessage = getConfig().getBoolean("settings.delay-first-message", false);

        // Validate interval messages
        validateConfig();
    }

    /**
     * Only logs warnings and changes nothing. scheduleAllMessages repeats the same parsing and
     * applies the defaults itself.
     */
    private void validateConfig() {
        // Check messages.interval structure
        List<?> intervalMessagesRaw = getConfig().getList("messages.interval");
        // A missing list and an empty list are treated alike. Because of the early return, the
        // join-list check below is skipped too.
        if (intervalMessagesRaw == null || intervalMessagesRaw.isEmpty()) {
            getLogger().warning("No interval messages configured in config.yml!");
            return;
        }

        for (int i = 0; i < intervalMessagesRaw.size(); i++) {
            Object entry = intervalMessagesRaw.get(i);
            // List items written as YAML key/value blocks load as maps; plain strings or numbers
            // fail this test.
            if (!(entry instanceof Map)) {
                getLogger().warning("Interval message entry #" + (i + 1) + " is not a valid map. Skipping.");
                continue;
            }
            @SuppressWarnings("unchecked")
            Map<Object, Object> mapEntry = (Map<Object, Object>) entry;
            // A non-string message only triggers a warning here, but the (String) cast in
            // scheduleAllMessages throws for it and that entry is then skipped.
            if (!mapEntry.containsKey("message") || !(mapEntry.get("message") instanceof String)) {
                getLogger().warning("Interval message entry #" + (i + 1) + " missing valid 'message' field.");
            }
            if (!mapEntry.containsKey("interval")) {
                getLogger().warning("Interval message entry #" + (i + 1) + " missing 'interval' field. Defaulting to 20.");
            } else {
                try {
                    // Parsing through toString accepts both YAML integers and quoted numbers. A
                    // decimal such as 1.5 fails and ends up in the catch.
                    int interval = Integer.parseInt(mapEntry.get("interval").toString());
                    if (interval <= 0) {
                        getLogger().warning("Interval message entry #" + (i + 1) + " has non-positive interval: " + interval);
                    }
                } catch (NumberFormatException e) {
                    getLogger().warning("Interval message entry #" + (i + 1) + " has invalid interval: " + mapEntry.get("interval"));
                }
            }
        }

        // Validate join messages
        List<String> joinMessages = getConfig().getStringList("messages.join");
        // getStringList returns an empty list, not null, when the key is absent.
        if (joinMessages.isEmpty()) {
            getLogger().warning("No join messages configured in config.yml!");
        }
    }

    /**
     * Cancels every tracked timer and empties both collections, leaving the plugin ready for a
     * fresh scheduleAllMessages run.
     */
    private void cancelAllTasks() {
        for (BukkitRunnable task : runningTasks) {
            try {
                // Failures are caught per task, so one failed cancel does not leave the later
                // tasks running.
                task.cancel();
            } catch (Exception e) {
                getLogger().log(Level.WARNING, "Error cancelling task: " + e.getMessage(), e);
            }
        }
        runningTasks.clear();
        // Clearing the grouping map lets the next scheduling pass rebuild it without duplicating
        // messages.
        scheduledMessages.clear();
    }

    // --- EVENT HANDLERS ---

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Join messages follow the same on/off toggle as the timers.
        if (!enabled) return;
        Player player = event.getPlayer();

        // Rebuilt from the in-memory config on each join, so edits loaded by reload take effect
        // here without rescheduling.
        List<JoinMessage> joinMessages = loadJoinMessages();
        if (joinMessages.isEmpty()) {
            getLogger().warning("Join messages list is empty, no join message sent.");
            return;
        }

        // Filter messages by world if configured
        List<JoinMessage> applicableMessages = joinMessages.stream()
                .filter(jm -> jm.worlds.isEmpty() || jm.worlds.contains(player.getWorld().getName()))
                .collect(Collectors.toList());

        // Happens when only per-world messages exist and none of them targets the player's current
        // world.
        if (applicableMessages.isEmpty()) {
            if (debugLogging) {
                getLogger().info("No join messages applicable for world " + player.getWorld().getName());
            }
            return;
        }

        // Limit number of join messages to send
        int maxMessages = getConfig().getInt("messages.join-max-messages", 1);
        // Clamps the count to at least one, so a configured 0 or -3 still sends one message.
        maxMessages = Math.max(1, maxMessages);

        List<JoinMessage> selectedMessages = new ArrayList<>();
        // With randomOrder off, the first maxMessages entries in load order are sent. Per-world
        // entries come before global ones, so with a limit of 1 a player in a world that has its
        // own join message gets that message instead of a global one.
        if (randomOrder) {
            // A new shuffle runs on every join, so repeated joins can see different messages.
            Collections.shuffle(applicableMessages);
            selectedMessages = applicableMessages.stream().limit(maxMessages).collect(Collectors.toList());
        } else {
            selectedMessages = applicableMessages.stream().limit(maxMessages).collect(Collectors.toList());
        }

        for (JoinMessage jm : selectedMessages) {
            // Placeholders are expanded before colouring, so '&' codes inside substituted values
            // such as the MOTD are translated as well.
            String msg = colorize(replacePlaceholders(jm.message, player));
            player.sendMessage(msg);
        }
    }

    /**
     * Load join messages including those specific to worlds.
     */
    private List<JoinMessage> loadJoinMessages() {
        List<String> rawJoinMessages = getConfig().getStringList("messages.join");
        List<JoinMessage> joinMessages = new ArrayList<>();

        // World-specific join messages:
        // messages.join-per-world: { "world": ["message1", "message2"] }
        ConfigurationSection joinPerWorldSection = getConfig().getConfigurationSection("messages.join-per-world");

        if (joinPerWorldSection != null) {
            // getKeys(false) yields only the direct children. Each child is taken as a world name
            // whose value is a list of messages.
            for (String worldName : joinPerWorldSection.getKeys(false)) {
                List<String> messages = joinPerWorldSection.getStringList(worldName);
                for (String msg : messages) {
                    // Each per-world message carries a one-element world set, which onPlayerJoin
                    // matches against the player's world name.
                    joinMessages.add(new JoinMessage(msg, Collections.singleton(worldName)));
                }
            }
        }

        // Global join messages apply to every world
        for (String msg : rawJoinMessages) {
            // An empty world set marks a message as valid for any world in the join filter.
            joinMessages.add(new JoinMessage(msg, Collections.emptySet()));
        }

        return joinMessages;
    }

    // --- SCHEDULING AND BROADCASTING ---

    /**
     * Parse and schedule interval messages, grouping by interval.
     * Supports optional permission and world filters per message.
     */
    private void scheduleAllMessages() {
        // When disabled, this returns before cancelling anything. After a reload that turns
        // messages off, the old timers stay registered until their next run sees enabled as false
        // and cancels itself.
        if (!enabled) return;

        cancelAllTasks();

        List<?> intervalMessagesRaw = getConfig().getList("messages.interval");
        if (intervalMessagesRaw == null || intervalMessagesRaw.isEmpty()) {
            getLogger().warning("No interval messages configured in config.yml!");
            return;
        }

        for (int i = 0; i < intervalMessagesRaw.size(); i++) {
            Object entry = intervalMessagesRaw.get(i);
            if (!(entry instanceof Map)) {
                getLogger().warning("Skipping invalid interval message entry #" + (i + 1) + ": not a map");
                continue;
            }
            @SuppressWarnings("unchecked")
            Map<Object, Object> mapEntry = (Map<Object, Object>) entry;

            try {
                // A non-string value throws ClassCastException here; the catch below handles it,
                // so the entry is skipped and its error message is logged.
                String message = (String) mapEntry.get("message");
                if (message == null) {
                    getLogger().warning("Interval message #" + (i + 1) + " missing 'message' field. Skipping.");
                    continue;
                }

                // Invalid, zero or negative intervals all fall back to 20 seconds; for example,
                // interval: -5 and interval: abc both end up in the 20-second group.
                int interval = 20; // default 20 seconds
                if (mapEntry.containsKey("interval")) {
                    try {
                        interval = Integer.parseInt(mapEntry.get("interval").toString());
                        if (interval <= 0) {
                            getLogger().warning("Interval message #" + (i + 1) + " has non-positive interval: " + interval + ". Using 20.");
                            interval = 20;
                        }
                    } catch (NumberFormatException e) {
                        getLogger().warning("Interval message #" + (i + 1) + " has invalid interval: " + mapEntry.get("interval") + ". Using 20.");
                        interval = 20;
                    }
                }

                // Optional: permission filter to send message only to players with this permission
                String permission = null;
                if (mapEntry.containsKey("permission")) {
                    // toString lets a non-string YAML value still serve as the permission node
                    // name.
                    permission = mapEntry.get("permission").toString();
                }

                // Optional: worlds to restrict broadcasting
                Set<String> worlds = new HashSet<>();
                if (mapEntry.containsKey("worlds")) {
                    Object worldsObj = mapEntry.get("worlds");
                    // Only a YAML list is read. Any other value leaves the set empty, which means
                    // every world.
                    if (worldsObj instanceof List<?>) {
                        for (Object w : (List<?>) worldsObj) {
                            if (w != null) worlds.add(w.toString());
                        }
                    }
                }

                TimedMessage timedMessage = new TimedMessage(message, permission, worlds);
                // Messages with equal intervals share one list and therefore one timer. For
                // example, three entries at 60 seconds are shown one per minute in turn, so each
                // appears once every three minutes.
                scheduledMessages.computeIfAbsent(interval, k -> new ArrayList<>()).add(timedMessage);

            } catch (Exception e) {
                getLogger().warning("Skipping invalid interval message entry #" + (i + 1) + ": " + e.getMessage());
            }
        }

        // Schedule tasks per interval
        for (Map.Entry<Integer, List<TimedMessage>> entry : scheduledMessages.entrySet()) {
            int interval = entry.getKey();
            List<TimedMessage> messages = entry.getValue();
            if (messages.isEmpty()) continue;

            // Shuffled once here, so the random order then repeats unchanged until the next reload
            // or toggle.
            if (randomOrder) {
                Collections.shuffle(messages);
            }

            BukkitRunnable task = new BukkitRunnable() {
                // Per-task cursor into messages. It advances after every run, including runs where
                // nothing is sent.
                private int currentIndex = 0;

                @Override
                public void run() {
                    // Lets a timer stop itself when messages are disabled, even if cancelAllTasks
                    // never reached it.
                    if (!enabled) {
                        cancel();
                        return;
                    }

                    if (messages.isEmpty()) return;

                    // Keeps the index inside the list; together with the modulo step below it
                    // normally stays in range.
                    if (currentIndex >= messages.size()) {
                        currentIndex = 0;
                    }

                    TimedMessage timedMessage = messages.get(currentIndex);
                    // Colour codes are translated before placeholders are expanded, the reverse of
                    // the join path, so '&' codes inside substituted values stay literal.
                    String formatted = colorize(timedMessage.message);

                    // With nobody online, the permission gate is skipped and the message is still
                    // processed.
                    if (!Bukkit.getOnlinePlayers().isEmpty()) {
                        // At least one online player must hold automessages.use. Otherwise this
                        // turn is spent without sending, and the cursor still moves on.
                        boolean anyPlayerHasPermission = Bukkit.getOnlinePlayers().stream()
                                .anyMatch(p -> p.hasPermission("automessages.use"));
                        if (!anyPlayerHasPermission) {
                            if (debugLogging) {
                                long now = System.currentTimeMillis();
                                if (now - lastDebugLogTime > DEBUG_LOG_INTERVAL_MS) {
                                    getLogger().info("No players with 'automessages.use' permission online, skipping message broadcast.");
                                    lastDebugLogTime = now;
                                }
                            }
                            currentIndex = (currentIndex + 1) % messages.size();
                            return;
                        }
                    }

                    // If no permission or world filters, broadcast globally
                    if (timedMessage.permission == null && timedMessage.worlds.isEmpty()) {
                        // The broadcast uses a null player, so %playername% becomes 'Player' and
                        // the world placeholders take their fixed defaults.
                        Bukkit.broadcastMessage(replacePlaceholders(formatted, null));
                        if (debugLogging) {
                            long now = System.currentTimeMillis();
                            if (now - lastDebugLogTime > DEBUG_LOG_INTERVAL_MS) {
                                getLogger().info("Broadcasted message: " + formatted);
                                lastDebugLogTime = now;
                            }
                        }
                    } else {
                        for (Player player : Bukkit.getOnlinePlayers()) {
                            // The filtered path also requires automessages.use for each recipient,
                            // which the global broadcast above does not check per player.
                            if (!player.hasPermission("automessages.use")) continue;
                            if (timedMessage.permission != null && !player.hasPermission(timedMessage.permission)) continue;
                            if (!timedMessage.worlds.isEmpty() && !timedMessage.worlds.contains(player.getWorld().getName())) continue;

                            // Expanded separately for each recipient, so %playername% and the
                            // world placeholders reflect that player.
                            player.sendMessage(replacePlaceholders(formatted, player));
                        }
                        if (debugLogging) {
                            long now = System.currentTimeMillis();
                            if (now - lastDebugLogTime > DEBUG_LOG_INTERVAL_MS) {
                                getLogger().info("Sent message with permission/world filter: " + formatted);
                                lastDebugLogTime = now;
                            }
                        }
                    }

                    // Counted once per run that reaches delivery, whatever the number of
                    // recipients, including zero.
                    timedMessage.incrementSentCount();
                    currentIndex = (currentIndex + 1) % messages.size();
                }
            };

            // Converts seconds to server ticks at 20 per second, so 30 seconds becomes 600 ticks.
            long intervalTicks = interval * 20L; // Bukkit ticks per second: 20
            long initialDelay = delayFirstMessage ? intervalTicks : 0L;
            task.runTaskTimer(this, initialDelay, intervalTicks);
            // Tracked so that cancelAllTasks can stop it later.
            runningTasks.add(task);
        }
    }

    // --- MESSAGE FORMATTING & PLACEHOLDERS ---

    private String replacePlaceholders(String message, Player player) {
        // Each placeholder is a plain literal replace, so unknown %tokens% are left as they are.
        // Every call recomputes all values, including the plugin list and the date.
        String replaced = message;

        if (player != null) {
            replaced = replaced.replace("%playername%", player.getName());
        } else {
            replaced = replaced.replace("%playername%", "Player");
        }

        replaced = replaced.replace("%online%", String.valueOf(Bukkit.getOnlinePlayers().size()));
        replaced = replaced.replace("%maxplayers%", String.valueOf(Bukkit.getMaxPlayers()));
        replaced = replaced.replace("%server%", Bukkit.getServer().getName());
        replaced = replaced.replace("%motd%", Bukkit.getServer().getMotd());
        replaced = replaced.replace("%version%", Bukkit.getServer().getVersion());

        // Plugin names are sorted alphabetically and joined with ', ', for example 'Alpha, Beta'.
        Plugin[] plugins = Bukkit.getPluginManager().getPlugins();
        String pluginList = Arrays.stream(plugins)
                .map(Plugin::getName)
                .sorted()
                .collect(Collectors.joining(", "));
        replaced = replaced.replace("%plugins%", pluginList);

        // Uptime counts from when this plugin object was constructed.
        long uptimeMillis = System.currentTimeMillis() - serverStartTime;
        replaced = replaced.replace("%uptime%", formatDuration(uptimeMillis));

        // The first loaded world is used for %default_world%; 'world' is used when no world is
        // loaded.
        World defaultWorld = Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0);
        replaced = replaced.replace("%default_world%", defaultWorld != null ? defaultWorld.getName() : "world");

        String serverIp = "unknown";
        int serverPort = Bukkit.getServer().getPort();
        String ip = Bukkit.getServer().getIp();
        // An unset or empty address falls back to localhost, for example 'localhost:25565'.
        if (ip != null && !ip.isEmpty()) {
            serverIp = ip + ":" + serverPort;
        } else {
            serverIp = "localhost:" + serverPort;
        }
        replaced = replaced.replace("%server_ip%", serverIp);

        if (player != null) {
            World w = player.getWorld();
            replaced = replaced.replace("%world%", w.getName());
            replaced = replaced.replace("%world_time%", String.valueOf(w.getTime()));
            // Full time counts ticks across all days and is divided by 24000 using integer
            // division, so 50000 gives day 2.
            replaced = replaced.replace("%world_day%", String.valueOf((w.getFullTime() / 24000)));
            replaced = replaced.replace("%world_players%", String.valueOf(w.getPlayers().size()));
            replaced = replaced.replace("%world_weather%", getWeatherString(w));
            replaced = replaced.replace("%world_seed%", String.valueOf(w.getSeed()));
        } else {
            // Without a player, the world placeholders get fixed values instead of any real
            // world's data.
            replaced = replaced.replace("%world%", "world");
            replaced = replaced.replace("%world_time%", "0");
            replaced = replaced.replace("%world_day%", "0");
            replaced = replaced.replace("%world_players%", "0");
            replaced = replaced.replace("%world_weather%", "clear");
            replaced = replaced.replace("%world_seed%", "0");
        }

        double tps = getServerTPS();
        // Locale.US forces a dot as the decimal separator, so 19.987 renders as 19.99 whatever the
        // server's locale.
        replaced = replaced.replace("%tps%", String.format(Locale.US, "%.2f", tps));

        Calendar cal = Calendar.getInstance();
        // A new formatter is created on each call and uses the JVM's default time zone.
        replaced = replaced.replace("%time%", new SimpleDateFormat("HH:mm:ss").format(cal.getTime()));
        replaced = replaced.replace("%date%", new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime()));
        replaced = replaced.replace("%day%", String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
        // Calendar months are zero-based, so January's 0 becomes 1.
        replaced = replaced.replace("%month%", String.valueOf(cal.get(Calendar.MONTH) + 1));
        replaced = replaced.replace("%year%", String.valueOf(cal.get(Calendar.YEAR)));
        replaced = replaced.replace("%hour%", String.valueOf(cal.get(Calendar.HOUR_OF_DAY)));
        replaced = replaced.replace("%minute%", String.valueOf(cal.get(Calendar.MINUTE)));
        replaced = replaced.replace("%second%", String.valueOf(cal.get(Calendar.SECOND)));

        return replaced;
    }

    /**
     * Thunder counts only during a storm: a storm with thunder gives 'thunder', a storm without
     * gives 'rain', and anything else gives 'clear'.
     */
    private String getWeatherString(World w) {
        if (w.hasStorm()) {
            if (w.isThundering()) return "thunder";
            else return "rain";
        } else {
            return "clear";
        }
    }

    /**
     * Calls getServer() on the Bukkit server object by reflection, reads its public recentTps
     * field and returns the first element. Any reflection failure, a field that is not a double[],
     * or an empty array yields 20.0.
     */
    private double getServerTPS() {
        try {
            Object server = Bukkit.getServer();
            Object minecraftServer = server.getClass().getMethod("getServer").invoke(server);
            Object recentTps = minecraftServer.getClass().getField("recentTps").get(minecraftServer);
            if (!(recentTps instanceof double[])) return 20.0;
            double[] tpsArray = (double[]) recentTps;
            return tpsArray.length > 0 ? tpsArray[0] : 20.0;
        } catch (Exception e) {
            return 20.0;
        }
    }

    /**
     * Hours are not wrapped into days: 3725000 ms gives 01:02:05 and 90000 s gives 25:00:00. %02d
     * pads but does not cap, so 100 hours prints as 100.
     */
    private String formatDuration(long millis) {
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;

        return String.format("%02d:%02d:%02d", hours, minutes, secs);
    }

    private String colorize(String text) {
        // Each '&' followed by a valid colour or format code becomes the section-sign code that
        // the client renders.
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    // --- COMMANDS ---

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The bare command prints usage and returns true, so Bukkit shows no usage text of its
        // own.
        if (args.length == 0) {
            sender.sendMessage(colorize("&6AutoMessages999 &7- &eUsage:"));
            sender.sendMessage(colorize("&e/automessages reload &7- Reload the config"));
            sender.sendMessage(colorize("&e/automessages toggle &7- Enable/disable automated messages"));
            return true;
        }

        // Locale.ROOT keeps case folding the same on every JVM locale, so 'RELOAD' matches.
        String sub = args[0].toLowerCase(Locale.ROOT);

        switch (sub) {
            case "reload":
                if (!sender.hasPermission("automessages.reload")) {
                    sender.sendMessage(colorize("&cYou do not have permission to reload AutoMessages."));
                    return true;
                }
                // Rereads the file, then reschedules so interval changes take effect; join
                // messages pick up changes on the next join anyway.
                reloadPluginConfig();
                scheduleAllMessages();
                sender.sendMessage(colorize("&aAutoMessages config reloaded and messages rescheduled."));
                getLogger().info(sender.getName() + " reloaded AutoMessages config.");
                return true;

            case "toggle":
                if (!sender.hasPermission("automessages.toggle")) {
                    sender.sendMessage(colorize("&cYou do not have permission to toggle AutoMessages."));
                    return true;
                }
                // The new state is written back to config.yml so it survives restarts and later
                // reloads.
                enabled = !enabled;
                getConfig().set("messages.enabled", enabled);
                saveConfig();
                if (enabled) {
                    scheduleAllMessages();
                    sender.sendMessage(colorize("&aAutoMessages enabled."));
                    getLogger().info(sender.getName() + " enabled AutoMessages.");
                } else {
                    // Disabling cancels the timers at once instead of waiting for each task's own
                    // enabled check.
                    cancelAllTasks();
                    sender.sendMessage(colorize("&cAutoMessages disabled."));
                    getLogger().info(sender.getName() + " disabled AutoMessages.");
                }
                return true;

            default:
                // Returning true keeps Bukkit from sending its own usage message; this hint is
                // sent instead.
                sender.sendMessage(colorize("&cUnknown subcommand. Use /automessages reload or /automessages toggle."));
                return true;
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the first argument is completed: 're' or 'RE' gives [reload], and an empty argument
        // gives both.
        if (args.length == 1) {
            List<String> subs = Arrays.asList("reload", "toggle");
            return subs.stream()
                    .filter(s -> s.startsWith(args[0].toLowerCase(Locale.ROOT)))
                    .collect(Collectors.toList());
        }
        // Later arguments get no suggestions.
        return Collections.emptyList();
    }

    // --- INNER CLASSES ---

    private static class TimedMessage {
        /**
         * Holds the raw text with its '&' codes and placeholders. A null permission and an empty
         * worlds set each mean no restriction.
         */
        final String message;
        final String permission;
        final Set<String> worlds;
        /**
         * Incremented after each delivery run of this message.
         */
        private int sentCount = 0;

        TimedMessage(String message, String permission, Set<String> worlds) {
            this.message = message;
            this.permission = permission;
            this.worlds = worlds;
        }

        void incrementSentCount() {
            sentCount++;
        }

        int getSentCount() {
            return sentCount;
        }
    }

    /**
     * An empty worlds set matches every world; per-world entries hold a single name.
     */
    private static class JoinMessage {
        final String message;
        final Set<String> worlds;

        JoinMessage(String message, Set<String> worlds) {
            this.message = message;
            this.worlds = worlds;
        }
    }
}
