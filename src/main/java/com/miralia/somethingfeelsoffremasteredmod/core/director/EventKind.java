package com.miralia.somethingfeelsoffremasteredmod.core.director;

/**
 * How an event delivers its scare.
 */
public enum EventKind {
    /** Perception only — nothing in the world changes. */
    PERCEIVED,
    /** A real change to the world. */
    REAL,
    /** A real change plus perception. */
    MIXED
}
