package com.miralia.somethingfeelsoffremasteredmod.finale;

/**
 * What "striking the set" at the end of the finale may do to the world.
 *
 * Order is meaningful: FinalePayload sends the ordinal as a byte. FinaleSavedData saves the name.
 */
public enum StrikeMode {
    /** No strike is offered. */
    NONE,
    /** The strike is shown but nothing is deleted. */
    DRY_RUN,
    /** The world is really deleted. */
    REAL
}
