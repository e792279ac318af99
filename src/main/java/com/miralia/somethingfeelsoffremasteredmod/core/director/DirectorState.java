package com.miralia.somethingfeelsoffremasteredmod.core.director;

/**
 * The director's four pacing moods.
 */
public enum DirectorState {
    /**
     * Declaration order fixes the order of ordinal() and values().
     */
    HUSH,
    BUILD,
    PEAK,
    RELAX
}
