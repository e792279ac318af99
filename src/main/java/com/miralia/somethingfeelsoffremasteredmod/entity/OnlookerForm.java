package com.miralia.somethingfeelsoffremasteredmod.entity;

/**
 * The onlooker's form token, which picks its animations and size.
 *
 * Order is meaningful: the ordinal is packed into 4 bits of a cue and synced as a byte, so new
 * forms go at the end.
 */
public enum OnlookerForm {
    /** The default: a dark figure of player height. */
    SILHOUETTE,
    /** The tall figure, with its own texture, animations and box. */
    TALL;

    private static final OnlookerForm[] VALUES = values();

    public static OnlookerForm byOrdinal(int ordinal) {
        // Clamps instead of throwing, so a stray value still shows a figure.
        return VALUES[Math.max(0, Math.min(VALUES.length - 1, ordinal))];
    }
}
