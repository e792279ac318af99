package com.miralia.somethingfeelsoffremasteredmod.core.safety;

import java.util.UUID;

/**
 * One active client protection shield.
 *
 * <p>{@link #maxTicks} is a safety cap measured from {@link #startTick}; a
 * negative cap means the shield never expires on its own.
 */
public record PendingShield(
        int id,
        UUID owner,
        ShieldReason reason,
        int maxTicks,
        long startTick) {
    /**
     * Expiry is strict, so a shield lasts one tick past its cap: with startTick 1000 and maxTicks
     * 140 it expires from tick 1141. A cap of 0 expires from the tick after it started.
     */
    public boolean expired(long now) {
        return maxTicks >= 0 && now - startTick > maxTicks;
    }
}
