package com.miralia.somethingfeelsoffremasteredmod.client.phantom;

import net.minecraft.client.multiplayer.ClientLevel;

/**
 * Hands out client owned entity ids for phantoms.
 *
 * <p>Phantoms never reach the server, so their ids must not match any id the server assigned.
 * Ids count downward from a large negative number, skipping ids the client already has in use, and
 * wrap back to the start once they reach the end of their range.
 */
public final class PhantomIds {
    /** First id handed out. */
    public static final int FIRST = -(1 << 20);
    /** Last id handed out before the counter wraps. */
    private static final int LAST = Integer.MIN_VALUE + (1 << 20);

    /**
     * Ids run from FIRST downward to LAST; server ids are never this low in practice, so the range
     * stays apart from them.
     */
    private static int next = FIRST;

    private PhantomIds() {
    }

    /** Next entity id that the level does not already hold. */
    public static int next(ClientLevel level) {
        // Bounded at 1024 tries so a level crowded with entities cannot stall the client tick.
        for (int attempts = 0; attempts < 1024; attempts++) {
            int id = next;
            // The counter moves on before the check, so a taken id is skipped for good; after LAST
            // it wraps to FIRST: FIRST, FIRST-1, ..., LAST, FIRST.
            next = next <= LAST ? FIRST : next - 1;
            if (level == null || level.getEntity(id) == null) {
                return id;
            }
        }
        // Every id tried is taken. Collide rather than spin forever; MAX_PHANTOMS keeps this
        // unreachable in practice.
        return next--;
    }

    /** True for ids handed out here, as opposed to ids the server assigned. */
    public static boolean isPhantom(int entityId) {
        // Every id from FIRST down to LAST is at or below FIRST, so one comparison covers the
        // whole range.
        return entityId <= FIRST;
    }

    /** Starts handing out ids from the top again. Only meant for a fresh world. */
    static void reset() {
        next = FIRST;
    }
}
