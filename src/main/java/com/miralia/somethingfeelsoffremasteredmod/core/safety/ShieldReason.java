package com.miralia.somethingfeelsoffremasteredmod.core.safety;

/**
 * Why a scene wants the local player protected.
 *
 * <p>Several shields can overlap; each caller releases exactly the shield it
 * created.
 */
public enum ShieldReason {
    // Client-owned: capped by the watchdog, and the client may end them.
    FREEZE(false),
    FAKE_CRASH(false),
    FAKE_DISCONNECT(false),
    LONG_SAVE(false),
    OUT_OF_BODY(false),

    // Server-owned: uncapped, ended only by the server.
    DREAM(true),
    FINALE(true);

    /**
     * Cached because values() builds a new array on every call.
     */
    private static final ShieldReason[] VALUES = values();

    private final boolean serverOwned;

    ShieldReason(boolean serverOwned) {
        this.serverOwned = serverOwned;
    }

    public boolean serverOwned() {
        return serverOwned;
    }

    /**
     * Out-of-range ordinals are clamped: -1 gives FREEZE and 99 gives FINALE. Reordering the
     * constants changes which reason an ordinal maps to.
     */
    public static ShieldReason byOrdinal(int ordinal) {
        return VALUES[Math.max(0, Math.min(VALUES.length - 1, ordinal))];
    }
}
