/*
 * Unit checks of the director's pure rules, run without a game: StageManager's preset scaling and
 * per-phase budgets, SignatureBeats' next-event phase, urgency, rank and phase fraction, and the
 * rest exemption for event tiers. Each test calls static methods directly and compares them with
 * fixed numbers, so any change to those tables or formulas shows up here first.
 */
package com.miralia.somethingfeelsoffremasteredmod.core.director;

import static org.junit.jupiter.api.Assertions.*;

import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentPhase;
import org.junit.jupiter.api.Test;

/** The pacing, beat order and gates the director's picks rest on. */
class DirectorRulesTest {

    @Test
    void shorterDescentsRunDenserWithinBounds() {
        assertEquals(1.0, StageManager.presetScale(75));
        // Scaling is not linear between the bounds: the asserted points fit sqrt(75 / length) held
        // between 1 and 3, so 25 gives sqrt(3) (about 1.73), 1 is capped at 3, and 500 is raised
        // to 1.
        assertEquals(Math.sqrt(3), StageManager.presetScale(25), 1e-9);
        assertEquals(3.0, StageManager.presetScale(1));
        assertEquals(1.0, StageManager.presetScale(500));
    }

    @Test
    void quietPhasesAreHushedAndBeatsCarryPastThem() {
        assertTrue(StageManager.budget(DescentPhase.HOUSE_LIGHTS).alwaysHush());
        assertTrue(StageManager.budget(DescentPhase.INTERMISSION).alwaysHush());
        assertEquals(50f, StageManager.budget(DescentPhase.WRONG_HOUSE).peakThreshold());
        // WRONG_HOUSE carries its beats on to phase 6. UNDERSTUDY has no later phase (-1), so its
        // urgency falls back to FINAL_URGENT_AT.
        assertEquals(6, SignatureBeats.nextEventPhase(DescentPhase.WRONG_HOUSE.id()));
        assertEquals(-1, SignatureBeats.nextEventPhase(DescentPhase.UNDERSTUDY.id()));
        assertEquals(SignatureBeats.FINAL_URGENT_AT, SignatureBeats.urgentAt(DescentPhase.UNDERSTUDY.id()));
    }

    @Test
    void dueBeatsRankPerPhaseThenBoundThenCarryable() {
        SignatureBeats.Due perPhase = new SignatureBeats.Due(new SignatureBeats.Beat("rehearsal", 3, true), false);
        SignatureBeats.Due carried = new SignatureBeats.Due(new SignatureBeats.Beat("knock", 3, false), true);
        SignatureBeats.Due own = new SignatureBeats.Due(new SignatureBeats.Beat("knock", 3, false), false);
        // The second argument changes only the carried beat: with it, that beat ranks 2, and
        // without it the beat ranks 1. A per-phase beat ranks 0 either way.
        assertEquals(0, SignatureBeats.rank(perPhase, true));
        assertEquals(2, SignatureBeats.rank(carried, true));
        assertEquals(1, SignatureBeats.rank(carried, false));
        assertEquals(3, SignatureBeats.rank(own, true), "an own beat with a later phase to carry into is carryable");
        // A MAJOR event is exempt from rest only when the first flag is false. A MINOR event is
        // not exempt with the same flags.
        assertTrue(StageManager.restExempt(EventTier.MAJOR, false, true));
        assertFalse(StageManager.restExempt(EventTier.MAJOR, true, true));
        assertFalse(StageManager.restExempt(EventTier.MINOR, false, true));
        assertEquals(0.5, SignatureBeats.phaseFraction(DescentPhase.OBSERVED, 0.27), 1e-6);
    }
}
