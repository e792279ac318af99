/*
 * CueType lists every cue kind, and its ordinal is the type code Cue writes to the wire, so
 * constant order is part of the format. The witnessed flag tells CueSender whether queuing that
 * kind may set off ghost-light flickers.
 */
package com.miralia.somethingfeelsoffremasteredmod.core.perceive;

public enum CueType {
    SOUND(true),
    SOUND_SUSTAIN(true),
    END(false),
    ONLOOKER(true),
    FOLLOWER(true),
    REMNANT_START(true),
    PET_SWAP(true),
    FOG_PULSE(true),
    GHOST_LIGHT_FLICKER(false),
    TEXT_BURST(true),
    FLOATING_NAME(true),
    PARTICLES(true);

    private static final CueType[] VALUES = values();

    private final boolean witnessed;

    CueType(boolean witnessed) {
        this.witnessed = witnessed;
    }

    /** Whether queuing this cue can make nearby ghost lights flicker. */
    public boolean witnessed() {
        return witnessed;
    }

    /**
     * Clamps out-of-range ordinals to the first or last type; Cue.read checks count() beforehand
     * to reject unknown codes.
     */
    public static CueType byOrdinal(int ordinal) {
        return VALUES[Math.max(0, Math.min(VALUES.length - 1, ordinal))];
    }

    public static int count() {
        return VALUES.length;
    }
}
