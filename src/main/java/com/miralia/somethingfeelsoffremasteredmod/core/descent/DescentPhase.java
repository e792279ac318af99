package com.miralia.somethingfeelsoffremasteredmod.core.descent;

/**
 * Where the Descent is. Each scheduled phase begins at a progress fraction;
 * HOLDOVER has no start ({@code start() = -1}) and is never reached through
 * progress.
 */
public enum DescentPhase {
    HOUSE_LIGHTS(0, 0.00f),
    SOMETHING_FEELS_OFF(1, 0.05f),
    OBSERVED(2, 0.18f),
    REHEARSAL(3, 0.36f),
    WRONG_HOUSE(4, 0.56f),
    INTERMISSION(5, 0.76f),
    UNDERSTUDY(6, 0.80f),
    CLOSING_NIGHT(7, 0.96f),
    /** No progress start (−1): only reached by an explicit commit. */
    HOLDOVER(8, -1.0f);

    /**
     * The constants are declared in id order, so an array index equals id.
     */
    private static final DescentPhase[] BY_ID = values();

    private final int id;
    private final float start;

    DescentPhase(int id, float start) {
        this.id = id;
        this.start = start;
    }

    public int id() {
        return id;
    }

    /** Progress fraction at which this phase begins; negative means unscheduled. */
    public float start() {
        return start;
    }

    /** True for phases reached through progress — Holdover is excluded. */
    public boolean isScheduled() {
        return start >= 0f;
    }

    public static DescentPhase byId(int id) {
        // Out-of-range ids clamp to HOUSE_LIGHTS or HOLDOVER.
        return BY_ID[Math.max(0, Math.min(BY_ID.length - 1, id))];
    }

    /** The phase a progress value warrants (never Holdover). */
    public static DescentPhase forProgress(double progress) {
        DescentPhase result = HOUSE_LIGHTS;
        for (DescentPhase phase : BY_ID) {
            // Starts ascend, so the last match wins. 0.78 gives INTERMISSION, and negative
            // progress gives HOUSE_LIGHTS. Compared at the starts' float precision, so progress
            // at a start (0.18 from ticks) belongs to the phase that starts there.
            if (phase.isScheduled() && (float) progress >= phase.start) {
                result = phase;
            }
        }
        return result;
    }

    /** The step after this one; Closing Night and Holdover return themselves. */
    public DescentPhase next() {
        // CLOSING_NIGHT never steps to HOLDOVER here; that needs an explicit commit.
        if (isScheduled() && this != CLOSING_NIGHT) {
            return BY_ID[id + 1];
        }
        return this;
    }

    /** True at or after {@code other}. */
    public boolean atLeast(DescentPhase other) {
        return id >= other.id;
    }
}
