package com.miralia.somethingfeelsoffremasteredmod.core.director;

/**
 * An event's tier, independent of its {@link EventKind}.
 */
public enum EventTier {
    /**
     * byTier matches tiers by equality only, never by order.
     */
    MINOR,
    MAJOR,
    SPECIAL
}
