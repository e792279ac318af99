/*
 * Unit tests that pin the descent's phase maths by calling static helpers with fixed numbers:
 * progress to phase, the active-time floor on the target phase, familiarity floors, and the day
 * clock's switch to a synthetic count.
 */
package com.miralia.somethingfeelsoffremasteredmod.core.descent;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The phase maths the descent rests on. */
class DescentRulesTest {

    @Test
    void progressPicksThePhaseButNeverTheHoldover() {
        assertEquals(DescentPhase.HOUSE_LIGHTS, DescentPhase.forProgress(0.049));
        assertEquals(DescentPhase.SOMETHING_FEELS_OFF, DescentPhase.forProgress(0.051));
        assertEquals(DescentPhase.INTERMISSION, DescentPhase.forProgress(0.78));
        // 972,000 / 5,400,000 is exactly 0.18, the start of OBSERVED, so a boundary value must
        // land in the phase it starts.
        assertEquals(DescentPhase.OBSERVED, DescentPhase.forProgress(972_000 / 5_400_000.0), "a start belongs to its phase");
        assertEquals(DescentPhase.CLOSING_NIGHT, DescentPhase.forProgress(1.0));
        // Progress 1.0 stops at CLOSING_NIGHT; only an id reaches HOLDOVER.
        assertEquals(DescentPhase.HOLDOVER, DescentPhase.byId(99), "ids clamp");
    }

    @Test
    void theActiveTimeFloorWalksTheTargetDown() {
        // REHEARSAL (0.36) in a 20 h descent needs about 0.7 * 0.36 * 1,440,000 active ticks
        long floor = DescentManager.floorTicks(DescentPhase.REHEARSAL, 20);
        // 0.7 × 0.36 = 0.252, and 0.252 × 1,440,000 = 362,880; the delta of 1 allows for rounding.
        assertEquals(362_880L, floor, 1L);
        assertEquals(0L, DescentManager.floorTicks(DescentPhase.HOLDOVER, 20));
        assertEquals(DescentPhase.REHEARSAL, DescentManager.targetPhase(0.40, 0, 20, true));
        assertEquals(DescentPhase.REHEARSAL, DescentManager.targetPhase(0.40, floor, 20, false));
        // One tick under the floor drops the target one phase, to OBSERVED.
        assertEquals(DescentPhase.OBSERVED, DescentManager.targetPhase(0.40, floor - 1, 20, false));
        assertEquals(DescentPhase.HOUSE_LIGHTS, DescentManager.targetPhase(0.40, 0, 20, false));
        assertEquals(75f, DescentManager.familiarityFloor(DescentPhase.HOLDOVER));
        assertEquals(50f, DescentManager.familiarityFloor(DescentPhase.WRONG_HOUSE));
    }

    @Test
    void theDayClockTurnsSyntheticWhenFrozenAndNeverGoesBack() {
        DescentSavedData.DayClockState none = new DescentSavedData.DayClockState(-1, 0, false, 0, 0);
        DayClock.Sample s = DayClock.step(none, 30_000, 0);
        assertEquals(1, s.dayIndex());
        s = DayClock.step(s.state(), 30_000, DayClock.FROZEN_AFTER_ACTIVE_TICKS);
        assertTrue(s.synthetic() && s.switched());
        // Two more DAY_TICKS of active time bring the synthetic count to day 3.
        s = DayClock.step(s.state(), 30_000, DayClock.FROZEN_AFTER_ACTIVE_TICKS + 2 * DayClock.DAY_TICKS);
        assertEquals(3, s.dayIndex());
        s = DayClock.step(s.state(), 0, DayClock.FROZEN_AFTER_ACTIVE_TICKS + 2 * DayClock.DAY_TICKS + 1);
        assertFalse(s.synthetic());
        assertEquals(4, s.dayIndex(), "a real day set back still shows a later day");
        assertEquals(0, DayClock.hourOf(18_000));
    }
}
