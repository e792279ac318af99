/*
 * Runs a real Closing Night end to end where the real Strike is allowed, checking each finale step
 * in turn. The run goes from Curtain Up through the Gallery in the Wings, the stage mark, the door
 * and the off-book trial to the Curtain Call. Bowing and signing the world's name deletes that
 * world's save folder, while a sibling save folder is left untouched. The tick waits pace the run
 * from one step to the next.
 */
package com.miralia.somethingfeelsoffremasteredmod.jobs;

import static org.junit.jupiter.api.Assertions.*;

import com.miralia.somethingfeelsoffremasteredmod.finale.FinaleConditions;
import com.miralia.somethingfeelsoffremasteredmod.finale.FinaleSavedData;
import com.miralia.somethingfeelsoffremasteredmod.finale.FinaleStep;
import com.miralia.somethingfeelsoffremasteredmod.finale.StrikeMode;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModDimensions;
import java.nio.file.Files;
import org.junit.jupiter.api.*;

/** A real Closing Night through all its stages, where a real Strike is allowed: it deletes this game folder's world only. */
class FinaleStrikeJobTest extends GameSession {
    static {
        // Class initialisation runs before the inherited boot, so the property is set before the
        // game reads it.
        System.setProperty(FinaleConditions.ALLOW_REAL_STRIKE, "true");
    }

    static FinaleStep step() {
        // The session's current step; throws if there is no session or no step.
        return FinaleSavedData.get(game.server).session(game.player().getUUID()).flatMap(FinaleSavedData.Session::step).orElseThrow();
    }

    @Test
    void aRealClosingNightStrikesOnlyItsOwnWorld() throws Exception {
        // A sibling save with a marker file, to prove the Strike deletes only its own world.
        Files.writeString(Files.createDirectories(dir.resolve("saves/other")).resolve("keep.txt"), "another world");
        // Builds the hearth room, reads the closing playbill, and then makes a real start, which
        // the finale guards require in that order.
        run("/fill -3 64 -3 3 67 3 minecraft:oak_planks hollow", "/setblock 1 64 1 minecraft:red_bed", "/sfo hearth set",
                "/sfo phase set 7", "wait 5", "useitem", "wait 1", "click done", "/sfo finale start real");
        assertEquals(FinaleStep.CURTAIN_UP, step());
        run("wait 600");
        assertEquals(FinaleStep.GALLERY, step());
        assertTrue(ModDimensions.isWings(game.player().level()));
        // The stage mark, then the door at the back of the Gallery, then the trial in the house.
        assertTrue(run("walk 0.5 66 8314.5", "wait 220").contains("miralia:audience_turn"));
        assertEquals(FinaleStep.THE_DOOR, step());
        // Using the door block starts the trial.
        run("use -14 65 8291", "wait 20");
        assertEquals(FinaleStep.OFF_BOOK_TRIAL, step());
        run("wait 2700");
        assertEquals(FinaleStep.CURTAIN_CALL, step());
        assertEquals(StrikeMode.REAL, FinaleSavedData.get(game.server).session(game.player().getUUID()).orElseThrow().strikeMode());

        String out = run("wait 1760", "screen");
        // In real mode the screen names the world and shows no dry-run text.
        assertTrue(out.contains("[screen] Bowing deletes the world \"world\". This cannot be undone.") && !out.contains("Dry run"), out);
        out = run("click bow", "type world", "click sign", "wait 60", "screen");
        assertTrue(out.contains("[screen] Struck"), out);
        assertFalse(Files.exists(dir.resolve("saves/world")));
        // The other save's file is unchanged.
        assertEquals("another world", Files.readString(dir.resolve("saves/other/keep.txt")));
    }
}
