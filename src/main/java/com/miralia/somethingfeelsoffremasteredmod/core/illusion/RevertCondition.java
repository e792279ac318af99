package com.miralia.somethingfeelsoffremasteredmod.core.illusion;

/**
 * A revert rule attached to a persistent overlay ({@link Illusion}), with a numeric parameter
 * whose meaning depends on the {@link Type}.
 */
public record RevertCondition(Type type, double value) {

    public enum Type {
        /** Looking away for {@code value} seconds and back again. */
        LOOK_AWAY_THEN_BACK,
        /** Distance threshold of {@code value} blocks. */
        DISTANCE,
        /** Another player comes within {@code value} blocks. */
        OTHER_PLAYER_NEAR,
        /** {@code value} ticks since creation. */
        TIMEOUT,
        /** Never becomes real. */
        NEVER_REAL
    }

    /**
     * Zero or negative seconds are raised to 1. DISTANCE and OTHER_PLAYER_NEAR values are not
     * clamped.
     */
    public static RevertCondition lookAwayThenBack(int seconds) { return new RevertCondition(Type.LOOK_AWAY_THEN_BACK, Math.max(1, seconds)); }
    public static RevertCondition distance(double blocks) { return new RevertCondition(Type.DISTANCE, blocks); }
    public static RevertCondition otherPlayerNear(double blocks) { return new RevertCondition(Type.OTHER_PLAYER_NEAR, blocks); }
    /**
     * Zero or negative ticks are raised to 1. At 20 ticks per second, 12000 ticks is 600 s, which
     * is 10 minutes.
     */
    public static RevertCondition timeout(int ticks) { return new RevertCondition(Type.TIMEOUT, Math.max(1, ticks)); }
    public static RevertCondition neverReal() { return new RevertCondition(Type.NEVER_REAL, 0.0); }

    /** The default "deniable" rule set. */
    public static RevertCondition[] deniable() {
        // A new array on every call, so callers may change it freely.
        return new RevertCondition[]{
                lookAwayThenBack(3),
                distance(48.0),
                otherPlayerNear(8.0),
                timeout(12000)   // 10 minutes
        };
    }

    /** The {@link #deniable()} rule set plus {@link #neverReal()}. */
    public static RevertCondition[] deniableAlwaysReverts() {
        // Keep the first four entries in step with deniable(). The added NEVER_REAL makes
        // Illusion.mayBecomeReal() false.
        return new RevertCondition[]{
                lookAwayThenBack(3),
                distance(48.0),
                otherPlayerNear(8.0),
                timeout(12000),
                neverReal()
        };
    }
}
