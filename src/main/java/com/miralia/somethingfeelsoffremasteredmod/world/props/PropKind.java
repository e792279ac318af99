package com.miralia.somethingfeelsoffremasteredmod.world.props;

/**
 * How a tracked block came to be a prop.
 *
 * Order is meaningful: PropData saves the ordinal in its packed entries.
 */
public enum PropKind {
    /** A block the mod placed; breaking it drops nothing. */
    PROP,
    /** An in-place variant of the world's own block; breaking it drops the original's loot. */
    SWAP;

    private static final PropKind[] VALUES = values();

    public static PropKind byOrdinal(int ordinal) {
        // A bad saved value loads as PROP, which drops nothing, rather than failing the chunk.
        return ordinal >= 0 && ordinal < VALUES.length ? VALUES[ordinal] : PROP;
    }
}
