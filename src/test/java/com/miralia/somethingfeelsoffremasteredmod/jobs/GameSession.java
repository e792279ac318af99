package com.miralia.somethingfeelsoffremasteredmod.jobs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.TestInstance;
import standin.Game;

/**
 * The game booted as the launcher does, in a fresh folder, once per test class. A class that needs a config written
 * before the boot overrides {@link #serverConfig()} or {@link #clientConfig()} (one test instance a class, made before
 * the boot, answers them). Lines to run after the boot go in the class's own {@code @BeforeAll} method, which JUnit
 * runs after this one. Do not declare another {@code @BeforeAll} that boots: both would run, booting twice.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
abstract class GameSession {
    /** A client config that keeps the client's chat drift from rewording the lines a test checks. */
    static final String PLAIN_TEXT = "[meta]\n\ttextCorruption = false\n";
    static Path dir;
    static Game game;

    /** The world's server config (miralia-server.toml) written before the boot, if any. */
    String serverConfig() { return null; }

    /** The client config (miralia-client.toml) written before the boot, if any. */
    String clientConfig() { return null; }

    /** Boots a fresh game folder after writing the configs. */
    @BeforeAll
    void start() throws Exception {
        String serverConfig = serverConfig(), clientConfig = clientConfig();
        dir = Files.createTempDirectory("game");
        if (serverConfig != null)
            Files.writeString(Files.createDirectories(dir.resolve("saves/world/serverconfig")).resolve("miralia-server.toml"), serverConfig);
        if (clientConfig != null)
            Files.writeString(Files.createDirectories(dir.resolve("config")).resolve("miralia-client.toml"), clientConfig);
        game = Game.boot(dir, "world");
    }

    @AfterAll
    static void close() { game.close(); }

    /** Runs the typed lines in turn; all they printed. */
    static List<String> lines(String... lines) {
        List<String> out = new ArrayList<>();
        for (String line : lines) out.addAll(game.run(line));
        return out;
    }

    static String run(String... lines) { return String.join("\n", lines(lines)); }

    /** Waits 100 ticks at a time, at most the given times, until a printed line holds the text; all that was printed. */
    static String awaitLine(String text, int times) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < times && out.indexOf(text) < 0; i++) out.append(run("wait 100")).append('\n');
        return out.toString();
    }

    static boolean said(List<String> lines, String text) { return lines.stream().anyMatch(l -> l.contains(text)); }

    static void has(String out, String text) { assertTrue(out.contains(text), out); }
}
