package com.miralia.somethingfeelsoffremasteredmod.core.director;

/**
 * Behavioural archetype. A player's {@link ArchetypeModel} blend weights these; the dominant one is
 * the strongest behavioural signal.
 */
public enum Archetype {
    /** Spends time underground, out of sight of the sky. */
    BURROWER,
    /** Places many blocks. */
    BUILDER,
    /** Keeps moving into chunks it hasn't recently visited. */
    WANDERER,
    /** Stays near the hearth. */
    KEEPER,
    /** Kills hostile mobs. */
    HUNTER
}
