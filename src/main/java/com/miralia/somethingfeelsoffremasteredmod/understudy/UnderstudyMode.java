package com.miralia.somethingfeelsoffremasteredmod.understudy;

/**
 * What the understudy is doing right now, independent of its {@link UnderstudyStage}.
 *
 * Order is meaningful: the mode is synced as an ordinal byte.
 */
public enum UnderstudyMode {
    /** The default: it follows and rehearses the player's habits. */
    REHEARSE,
    /** It stands still on its mark. */
    STAND,
    /** It walks a performance route in the finale. */
    PERFORM,
    /** It lives on in the player's place: the holdover resident, or lying down at the route's end. */
    RESIDE,
    /** It holds its bow (the client replays the bow when the mode switches to it). */
    BOW;

    private static final UnderstudyMode[] VALUES = values();

    public static UnderstudyMode byOrdinal(int ordinal) {
        // Clamps instead of throwing: -1 maps to REHEARSE and 9 maps to BOW.
        return VALUES[Math.max(0, Math.min(VALUES.length - 1, ordinal))];
    }
}
