package com.miralia.somethingfeelsoffremasteredmod.understudy;

/**
 * The understudy's stage.
 *
 * Each stage is gated on BOTH director-phase position AND the understudy familiarity scalar.
 *
 * Order is meaningful: declaration order is progression order, which {@link #atLeast} relies on.
 */
public enum UnderstudyStage {

    /**
     * NONE is the fallback result of forGates and is never matched by its gates.
     */
    NONE(0, 0),

    STAND_IN(3, 20),

    READER(4, 50),

    PERFECT(6, 75);

    private final int minPhase;
    private final int minFamiliarity;

    UnderstudyStage(int minPhase, int minFamiliarity) {
        this.minPhase = minPhase;
        this.minFamiliarity = minFamiliarity;
    }

    /**
     * Cached once so byOrdinal and forGates do not copy the array on every call.
     */
    private static final UnderstudyStage[] VALUES = values();

    public int minPhase() {
        return minPhase;
    }

    public int minFamiliarity() {
        return minFamiliarity;
    }

    /** The highest stage whose gates are satisfied by the given phase + familiarity, scanning upward. */
    public static UnderstudyStage forGates(int phase, float familiarity) {
        UnderstudyStage best = NONE;
        // Keeps the last stage in declaration order whose two gates both pass. For example, phase
        // 6 with familiarity 40 gives STAND_IN, and phase 4 with familiarity 60 gives READER.
        for (UnderstudyStage s : VALUES) {
            if (s == NONE) continue;
            if (phase >= s.minPhase && familiarity >= s.minFamiliarity) best = s;
        }
        return best;
    }

    public static UnderstudyStage byOrdinal(int ordinal) {
        // Clamps instead of throwing: -1 maps to NONE and 9 maps to PERFECT.
        return VALUES[Math.max(0, Math.min(VALUES.length - 1, ordinal))];
    }

    public boolean atLeast(UnderstudyStage other) {
        return this.ordinal() >= other.ordinal();
    }
}
