package com.miralia.somethingfeelsoffremasteredmod.dream;

import java.util.Locale;
import java.util.Optional;

/**
 * The authored dreams, each with the earliest phase in which it may happen and its tier.
 */
public enum DreamType {
    /**
     * Arguments are the earliest phase, then whether the dream is tier A.
     */
    HALL_OF_DOORS(2, false),
    WHERE_YOU_FELL(2, true),
    WAITING_ROOM(3, false),
    WRONG_HOUSE(4, true);

    private final int minPhase;
    private final boolean tierA;

    DreamType(int minPhase, boolean tierA) {
        this.minPhase = minPhase;
        this.tierA = tierA;
    }

    /** Lower-case id, also used in translation keys. */
    public String id() {
        // For example, WRONG_HOUSE gives wrong_house; Locale.ROOT keeps it the same under any
        // default locale.
        return name().toLowerCase(Locale.ROOT);
    }

    /** Earliest phase in which this dream may happen. */
    public int minPhase() {
        return minPhase;
    }

    public boolean tierA() {
        return tierA;
    }

    /**
     * An unknown or null id gives empty, since equals never matches.
     */
    public static Optional<DreamType> byId(String id) {
        for (DreamType type : VALUES) {
            if (type.id().equals(id)) {
                return Optional.of(type);
            }
        }
        return Optional.empty();
    }

    /**
     * Cached because values() returns a new array on every call.
     */
    private static final DreamType[] VALUES = values();
}
