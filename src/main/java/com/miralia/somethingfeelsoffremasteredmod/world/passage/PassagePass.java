package com.miralia.somethingfeelsoffremasteredmod.world.passage;

import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentPhase;

/**
 * What a loop does to a corridor, staged across passes.
 * <p>
 * The variant is a pure function of pass number.
 */
public enum PassagePass {

    IDENTICAL(1, false),
    MISSING_TORCH(2, false),
    WRONG_WALL(3, false),
    ORE_RETURNS(4, false),
    SPIKE_AND_SCRATCH(5, true),
    SIGN(6, true),
    UNDERSTUDY(7, true),
    ECHO(8, true);

    /**
     * Pass 4 is the last pass that does not use mod content, so short loops never reach it.
     */
    public static final int SHORT_LOOP_PASSES = 4;
    public static final int FULL_LOOP_PASSES = 7;

    private final int number;
    private final boolean modBlocks;

    PassagePass(int number, boolean modBlocks) {
        this.number = number;
        this.modBlocks = modBlocks;
    }

    public int number() {
        return number;
    }

    /** Pass 5 and later use the mod's own content. */
    public boolean usesModContent() {
        return modBlocks;
    }

    public static PassagePass forPass(int pass) {
        // Pass 0 and negative passes map to IDENTICAL. Every pass from 8 on is ECHO.
        if (pass <= 1) return IDENTICAL;
        return switch (pass) {
            case 2 -> MISSING_TORCH;
            case 3 -> WRONG_WALL;
            case 4 -> ORE_RETURNS;
            case 5 -> SPIKE_AND_SCRATCH;
            case 6 -> SIGN;
            case 7 -> UNDERSTUDY;
            default -> ECHO;
        };
    }

    /**
     * A full loop needs at least the rehearsal phase, and either a forced start or a completed
     * confirmation.
     */
    public static boolean fullLoop(DescentPhase phase, boolean confirmationDone, boolean forced) {
        // Relies on phase ids rising through the descent.
        boolean phaseAllows = phase.id() >= DescentPhase.REHEARSAL.id();
        return phaseAllows && (forced || confirmationDone);
    }

    /** The configured pass count, clamped to 3..12; a short loop stops at {@link #SHORT_LOOP_PASSES}. */
    public static int passesToSurvive(int configured, boolean fullLoop) {
        // Example: 20 clamps to 12 and 1 clamps to 3. A short loop then takes min(4, passes), so a
        // configured 3 stays 3.
        int passes = Math.max(3, Math.min(12, configured));
        return fullLoop ? passes : Math.min(SHORT_LOOP_PASSES, passes);
    }
}
