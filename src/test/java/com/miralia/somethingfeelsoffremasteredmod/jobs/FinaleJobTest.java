/*
 * Walks one game through the finale's guards and stages. Starts and aborts are refused until the
 * Playbill's closing notice has been read. A real start here keeps its Strike a dry run. The
 * player can stay at the Curtain Call, which ends in the Holdover, or bow and sign, which ends the
 * game but keeps the world folder. The tests run in order and share the hearth room, phase and
 * finale session, so later tests rely on the reading and the reset done earlier.
 */
package com.miralia.somethingfeelsoffremasteredmod.jobs;

import static org.junit.jupiter.api.Assertions.*;

import com.miralia.somethingfeelsoffremasteredmod.finale.FinaleConditions;
import com.miralia.somethingfeelsoffremasteredmod.finale.FinaleSavedData;
import com.miralia.somethingfeelsoffremasteredmod.finale.FinaleStep;
import com.miralia.somethingfeelsoffremasteredmod.finale.StrikeMode;
import com.miralia.somethingfeelsoffremasteredmod.item.PlaybillEdition;
import com.miralia.somethingfeelsoffremasteredmod.item.PlaybillItem;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;
import java.nio.file.Files;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.*;

/** Closing Night's guards and lead-up, the Curtain Call, STAY into the Holdover, and the dry-run Strike. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FinaleJobTest extends GameSession {
    /**
     * Reads the player's finale session and throws if none has been recorded yet.
     */
    static FinaleSavedData.Session session() { return FinaleSavedData.get(game.server).session(game.player().getUUID()).orElseThrow(); }

    @Test
    @Order(1)
    void startsAndAbortsAreGuarded() {
        // A hollow room 7 blocks wide and 4 high, with a bed, and the hearth set inside it.
        run("/fill -3 64 -3 3 67 3 minecraft:oak_planks hollow", "/setblock 1 64 1 minecraft:red_bed", "/sfo hearth set");
        has(run("/sfo finale abort"), "No finale is running for Dev.");
        // A real start is refused until the closing notice has been read.
        has(run("/sfo finale start real"), "Read the Playbill's closing notice first.");
        has(run("/sfo finale start Dev encore"), "No finale step called encore.");
        // The check passes whether no session exists or the session exists but is not running.
        assertTrue(FinaleSavedData.get(game.server).session(game.player().getUUID()).map(s -> !s.running()).orElse(true));
    }

    @Test
    @Order(2)
    void closingNightHandsOverThePlaybillAndARealStartStaysDryHere() {
        run("/sfo phase set 7", "wait 5");
        assertEquals(PlaybillEdition.CLOSING_NIGHT, PlaybillItem.edition(game.player().getMainHandItem()));
        // Reading the closing playbill through is what sets the warning flag.
        String out = run("useitem", "wait 1", "screen", "click done");
        has(out, "[screen] CLOSING NIGHT");
        has(out, "[screen] the set will be struck.");
        assertTrue(game.player().getData(ModAttachments.LEDGER).hasFlag("STRIKE_WARNING_READ"));

        // Outside a production build (and without -Dsfo.allowRealStrike) a real start runs, but its Strike is a dry run.
        assertFalse(FinaleConditions.realStrikeAllowedHere());
        run("/sfo finale start real");
        assertTrue(session().running());
        // The session is not marked a dry run, yet its Strike mode is still DRY_RUN, because the
        // real Strike is not allowed in this environment.
        assertFalse(session().dryRun());
        assertEquals(StrikeMode.DRY_RUN, FinaleConditions.strikeMode(game.player(), session()));
        run("/sfo finale abort");
        assertFalse(session().running());
    }

    @Test
    @Order(3)
    void theOffBookTrialDimsTheHouseLights() {
        run("/sfo finale start Dev OFF_BOOK_TRIAL");
        String out = "";
        // Polls at most 20 times, 50 ticks each, gathering all output until the full-screen hud
        // line appears.
        for (int i = 0; i < 20 && !out.contains("[hud] (the whole screen filled #"); i++) out += run("wait 50", "hud");
        has(out, "[hud] (the whole screen filled #");
        run("/sfo finale abort");
    }

    @Test
    @Order(4)
    void stayingAtTheCurtainCallEndsInTheHoldover() {
        run("/sfo finale start Dev CURTAIN_CALL");
        assertEquals(FinaleStep.CURTAIN_CALL, session().step().orElseThrow());
        assertEquals(StrikeMode.DRY_RUN, session().strikeMode());
        // After 1800 ticks the Curtain Call offers the Strike screen.
        String out = run("wait 1800", "screen");
        has(out, "[screen] Strike the Set");
        has(out, "[screen] (Dry run: nothing will be deleted.)");
        run("click stay", "wait 5");
        assertEquals(FinaleSavedData.Outcome.HOLDOVER, session().outcome());
        assertFalse(session().running());
        assertEquals(Level.OVERWORLD, game.player().level().dimension());
        // Having stayed, the player is not offered the Strike again until reset.
        run("/sfo finale start Dev CURTAIN_CALL");
        // After the Holdover the Strike mode is NONE.
        assertEquals(StrikeMode.NONE, session().strikeMode());
        // The reset lets the next test be offered the Strike again.
        run("/sfo finale abort", "/sfo reset player Dev");
    }

    @Test
    @Order(5)
    void aDryRunStrikeEndsTheGameButKeepsTheWorld() {
        run("/sfo finale start Dev CURTAIN_CALL", "wait 1800", "click bow");
        // A mistyped world name leaves the sign button inactive and the game open.
        has(run("type wrld", "click sign"), "[screen] [Sign] is not active");
        assertTrue(game.isOpen());
        String out = run("type world", "click sign", "wait 60", "screen");
        has(out, "[screen] Struck");
        assertFalse(game.isOpen());
        has(run("wait 60", "screen"), "[screen] (Dry run: the world is still there.)");
        // The world's data folder survives a dry-run Strike.
        assertTrue(Files.isDirectory(dir.resolve("saves/world/data")));
    }
}
