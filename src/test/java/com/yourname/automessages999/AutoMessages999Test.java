/*
 * Runs the AutoMessages999 plugin on a Server in a temporary folder and checks what gets printed
 * as players join, commands are typed and ticks pass. start writes the test's config.yml, if there
 * is one, then creates the server and loads the plugin from target/classes, so each test calls it
 * first. run and ticks share the printed buffer: each returns the output since the previous call
 * and then empties the buffer. Each output line begins with the receiving player's name, or
 * CONSOLE, in brackets.
 */
package com.yourname.automessages999;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each job of the plugin, loaded on the server stand-in from target/classes as from its jar. */
class AutoMessages999Test {

    /**
     * JUnit injects a new empty directory for each test and it serves as the server's folder, so
     * no config.yml carries over between tests.
     */
    @TempDir
    File folder;

    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private Server server;

    private Path config() {
        return folder.toPath().resolve("plugins/AutoMessages999/config.yml");
    }

    /** Starts the server with the given config.yml, or the default one where it is null. */
    private void start(String config) throws Exception {
        if (config != null) {
            Files.createDirectories(config().getParent());
            Files.writeString(config(), config);
        }
        // Autoflush, with UTF-8 on both the writing and the decoding side, keeps the § colour
        // characters intact in what run returns.
        server = new Server(folder, new PrintStream(printed, true, UTF_8));
        // The plugin is read from the compiled classes and resources, so plugin.yml and config.yml
        // must already be under target/classes.
        server.getPluginManager().loadPlugin(new File("target/classes"));
    }

    /** What was printed since the last call, after running the console lines. */
    private String run(String... lines) throws Exception {
        for (String line : lines) server.console(line);
        String text = printed.toString(UTF_8);
        // Emptying the buffer makes each call return only what came since the previous call; the
        // first call also returns the enable log.
        printed.reset();
        return text;
    }

    private String ticks(int count) throws Exception {
        // Twenty ticks make one second of scheduler time, so an interval of 2 means 40 ticks.
        for (int i = 0; i < count; i++) server.tick();
        return run();
    }

    @Test
    void startWritesTheDefaultConfigAndAnswersTheCommand() throws Exception {
        start(null);
        assertEquals(Files.readString(Path.of("target/classes/config.yml")), Files.readString(config()));
        assertTrue(run("automessages").contains("[CONSOLE] §6AutoMessages999 §7- §eUsage:"));
    }

    @Test
    void intervalMessagesComeInTurnToThePlayersTheyAreFor() throws Exception {
        start("messages:\n  interval:\n"
                + "    - {message: '&aFirst %playername% %online% %world%', interval: 2}\n"
                + "    - {message: 'Second', interval: 2}\n"
                + "    - {message: 'VIP %playername% in %world%', interval: 5, permission: vip, worlds: [nether]}\n");
        // Steve is op in the default world, Alex is in nether with vip, and Bob is in nether
        // without vip.
        run("join Steve", "op Steve", "join Alex nether", "perm Alex vip true", "join Bob nether");
        String first = ticks(1);
        assertTrue(first.contains("[Bob] §aFirst Player 3 world"));
        assertTrue(first.contains("[Alex] VIP Alex in nether"));
        // The VIP entry reaches only Alex: Steve's world is not in its list and Bob lacks vip.
        assertFalse(first.contains("[Steve] VIP") || first.contains("[Bob] VIP"));
        // The first message went out on tick 1, and its 2-second interval puts the next one at
        // tick 41, so ticks 2 to 40 bring no Second.
        assertFalse(ticks(39).contains("Second"));
        assertTrue(ticks(1).contains("[Steve] Second"));
    }

    @Test
    void joinMessagesOfTheWorldComeFirstAndAreCut() throws Exception {
        start("messages:\n  join: ['Hello %playername%', 'Rules']\n"
                + "  join-per-world: {nether: ['Hot in %world%']}\n  join-max-messages: 2\n");
        run();
        // The nether list comes before the general one, and a join-max-messages of 2 drops Rules.
        assertEquals("[Alex] Hot in nether\n[Alex] Hello Alex\n", run("join Alex nether"));
        assertEquals("[Steve] Hello Steve\n[Steve] Rules\n", run("join Steve"));
    }

    @Test
    void reloadNeedsItsPermissionAndReadsTheFileAgain() throws Exception {
        start("messages:\n  join: ['Old']\n");
        assertTrue(run("as Steve automessages reload").contains("[Steve] §cYou do not have permission"));
        // The file changes after start, and only the reload below makes the plugin see it.
        Files.writeString(config(), "messages:\n  join: ['New']\n");
        assertTrue(run("perm Steve automessages.reload true", "as Steve automessages reload").contains("[Steve] §aAutoMessages config reloaded"));
        assertTrue(run("join Alex").contains("[Alex] New"));
    }

    @Test
    void toggleNeedsItsPermissionAndStopsAndStartsTheMessages() throws Exception {
        start("messages:\n  interval: [{message: 'Tick', interval: 1}]\n");
        run("join Steve");
        assertTrue(run("as Steve automessages toggle").contains("[Steve] §cYou do not have permission"));
        assertTrue(run("automessages toggle").contains("AutoMessages disabled."));
        assertTrue(Files.readString(config()).contains("enabled: false"));
        assertFalse(ticks(40).contains("Tick"));
        run("automessages toggle");
        assertTrue(ticks(1).contains("[Steve] Tick"));
    }

    @Test
    void unknownSubcommandIsToldAndTabCompletesByPrefix() throws Exception {
        start(null);
        assertTrue(run("automessages nothing").contains("§cUnknown subcommand."));
        // Completions match by prefix regardless of case, as the capital T shows, and are printed
        // joined on one console line.
        assertEquals("[CONSOLE] reload\n", run("tab automessages re"));
        assertEquals("[CONSOLE] toggle\n", run("tab automessages T"));
    }

    @Test
    void delayFirstMessageAndNoBroadcastWhileNobodyMayReceiveIt() throws Exception {
        start("messages:\n  interval: [{message: 'Tick', interval: 1}]\nsettings:\n  delay-first-message: true\n");
        // With the first message delayed, the 1-second interval fires first on tick 20 rather than
        // tick 1.
        assertFalse(ticks(19).contains("Tick"));
        // Nobody is online, yet the console still receives the message.
        assertTrue(ticks(1).contains("[CONSOLE] Tick"));
        run("join Steve", "perm Steve automessages.use false");
        // With Steve online but lacking automessages.use, even the console receives nothing.
        assertFalse(ticks(20).contains("Tick"));
        run("perm Steve automessages.use true");
        assertTrue(ticks(20).contains("[Steve] Tick"));
    }

    @Test
    void badIntervalsFallBackToTwentySecondsAndEntriesWithoutMessageAreSkipped() throws Exception {
        start("messages:\n  interval:\n    - {message: 'Word', interval: often}\n    - {message: 'Zero', interval: 0}\n"
                + "    - {interval: 5}\n");
        String log = run();
        assertTrue(log.contains("[WARNING] [AutoMessages999] Interval message #1 has invalid interval: often. Using 20."));
        assertTrue(log.contains("[WARNING] [AutoMessages999] Interval message #2 has non-positive interval: 0. Using 20."));
        assertTrue(log.contains("[WARNING] [AutoMessages999] Interval message #3 missing 'message' field. Skipping."));
        assertTrue(ticks(1).contains("Word"));
        // Both bad intervals fall back to 20 seconds, or 400 ticks: Zero is due on tick 401, the
        // last tick of this run, and Word not again before tick 801.
        String twentySeconds = ticks(400);
        assertFalse(twentySeconds.contains("Word"));
        assertTrue(twentySeconds.endsWith("[CONSOLE] Zero\n"));
    }
}
