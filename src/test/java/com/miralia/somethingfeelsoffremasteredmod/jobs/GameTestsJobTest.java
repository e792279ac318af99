package com.miralia.somethingfeelsoffremasteredmod.jobs;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.GameTestServer;
import standin.HostOutput;

/** The mod's own game tests run in the host's game-test server, as `--gametest` runs them (here a few, by the runner's filter). */
class GameTestsJobTest {
    @Test
    void gameTestsRunAndReport(@TempDir Path dir) {
        List<String> lines = new ArrayList<>();
        HostOutput.watch(lines::add);
        // Known-good ones, plus a block's drops through BlockDropsEvent and a logout's changes kept in the saved player.
        System.setProperty("gametest.filter",
                "^sfogametests\\.(commands|codecs)$|brickedwindowgivesglass|logoutmiddreamreturnseveryitemonce");
        int failed = GameTestServer.run(GameTestServer.boot(dir));
        assertEquals(0, failed, String.join("\n", lines.stream().filter(l -> l.startsWith("[gametest] FAIL")).toList()));
        assertTrue(lines.contains("[gametest] PASS sfogametests.commands"));
        assertTrue(lines.contains("[gametest] PASS sfogametests.codecs"));
        assertTrue(lines.contains("[gametest] 4 passed, 0 failed"), lines.toString());
    }
}
