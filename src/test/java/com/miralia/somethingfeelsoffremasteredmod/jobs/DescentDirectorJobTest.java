/*
 * Checks the descent's phase progression and the director by typing lines into one booted game.
 * Play raises a pending phase that only takes effect at dawn, and the descent commands are checked
 * for their results and refusals. Event delivery under raised tension and the breathe action's
 * hush and limit are checked last. The tests run in declared order against shared state, so each
 * one starts from the phase, descent length and director state the previous test left behind.
 */
package com.miralia.somethingfeelsoffremasteredmod.jobs;

import static org.junit.jupiter.api.Assertions.*;

import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentManager;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentPhase;
import com.miralia.somethingfeelsoffremasteredmod.core.director.DirectorState;
import com.miralia.somethingfeelsoffremasteredmod.core.director.PlayerDirectorState;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;
import java.util.Optional;
import org.junit.jupiter.api.*;

/** The descent and the director. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DescentDirectorJobTest extends GameSession {
    /**
     * Chat lines are matched exactly, so text corruption is turned off before the boot.
     */
    @Override
    String clientConfig() { return PLAIN_TEXT; }

    /**
     * The numeric id of the server's current descent phase, which is 0 in a fresh world.
     */
    static int phase() { return DescentManager.phase(game.server).id(); }

    /**
     * The player's director attachment, read live on each call, so every assertion sees the
     * current state.
     */
    static PlayerDirectorState director() { return game.player().getData(ModAttachments.DIRECTOR); }

    /**
     * Only the first printed line; List.get(0) throws if the command printed nothing.
     */
    static String first(String line) { return game.run(line).get(0); }

    @Test
    @Order(1)
    void activePlayMovesThePhaseAtDawnAndTheClientSeesIt() {
        // Turns the overlay on so the hud line checked at the end is printed.
        game.run("/sfo debug overlay");
        // A one-hour descent, so a few simulated minutes of play are enough to raise the next
        // phase.
        game.run("/sfo descent length 1");
        // At most five rounds, each turning to a new direction (0, 90, 180, 270, 360) and waiting
        // 1000 ticks, so the player counts as active; the loop stops as soon as a phase is
        // pending.
        for (int i = 0; i < 5 && DescentManager.pending(game.server).isEmpty(); i++) {
            game.run("look " + i * 90 + " 0");
            game.run("wait 1000");
        }
        assertEquals(Optional.of(DescentPhase.SOMETHING_FEELS_OFF), DescentManager.pending(game.server));
        assertEquals(0, phase(), "a pending phase waits for the dawn");
        // 23950 is 50 ticks before the day wraps at 24000, so the wait of 100 carries the clock
        // past dawn.
        game.run("/time set 23950");
        game.run("wait 100");
        assertEquals(1, phase());
        // The hud line proves the client was sent the new phase, not just the server.
        assertTrue(game.run("hud").stream().anyMatch(l -> l.startsWith("[hud] SFO phase 1 something_feels_off")));
    }

    @Test
    @Order(2)
    void descentCommandsAndTheirRefusals() {
        // The phase range tops out at 8, so 12 is refused.
        assertTrue(first("/sfo phase set 12").contains("must not be more than 8"));
        assertTrue(first("/sfo phase next").contains("No phase change is pending"));
        assertTrue(first("/sfo phase set 4").contains("Phase set to 4"));
        // Phase 4 is 56% of the way through, which is 42 of the 75 hours.
        assertTrue(first("/sfo descent length 75").contains("56.0% through, 75.0 h, phase 4"));
        // Adding 10 gives 52 of 75 hours, which is 69.3%.
        assertTrue(first("/sfo descent add 10").contains("69.3% through"));
        // Half of 75 hours falls in phase 3, so the phase moves back down.
        assertTrue(first("/sfo descent set 0.5").contains("phase 3 (Rehearsal)"), "set back to the phase progress warrants");
        assertTrue(first("/sfo descent preset SHORT").contains("8.0 h"));
        assertTrue(first("/sfo descent preset QUICK").contains("No preset called QUICK"));
        // The unknown preset is refused and leaves the SHORT total of 8 hours unchanged.
        assertEquals(8.0, DescentManager.totalHours(game.server));
    }

    @Test
    @Order(3)
    void directorDeliversUnderTensionAndGatesTriggers() {
        game.run("/sfo phase set 1");
        // Knock is gated by phase and is refused at phase 1.
        assertEquals("[chat] knock is not possible in the phase of Dev yet.", first("/sfo event trigger knock Dev"));
        assertTrue(first("/sfo event trigger nonesuch Dev").contains("No event called nonesuch"));
        game.run("/sfo phase set 4");
        // Tension is bounded at 100.
        assertTrue(first("/sfo tension set 180").contains("must not be more than 100"));
        assertTrue(first("/sfo director pause Nobody").contains("No player was found"));
        game.run("/sfo familiarity set 50");
        assertEquals(50f, director().familiarity(), 0.01f);
        game.run("/sfo director pause");
        assertTrue(director().paused());
        game.run("/sfo director resume");
        game.run("/sfo director state BUILD");
        game.run("/sfo tension set 80");
        // Up to 12 rounds of 45° turns and 200-tick waits, stopping as soon as the director
        // records a delivered event.
        for (int i = 0; i < 12 && director().lastEventTick() <= 0; i++) {
            game.run("look " + i * 45 + " 0");
            game.run("wait 200");
        }
        assertTrue(director().lastEventTick() > 0, "an event was delivered");
    }

    @Test
    @Order(4)
    void breatheHoldsTheHushUntilTheHourlyLimit() {
        game.run("/sfo director state BUILD");
        assertTrue(first("/sfo breathe").contains("You hold your breath"));
        assertEquals(DirectorState.HUSH, director().state());
        assertTrue(director().breatheUntil() > 0);
        // The first key press in the hush succeeds; the second is refused, which is the hourly
        // limit.
        assertTrue(game.run("key key.miralia.breathe").contains("[actionbar] You hold your breath. Nothing happens. For now."));
        assertTrue(game.run("key key.miralia.breathe").contains("[actionbar] You can't hold it any longer."));
    }
}
