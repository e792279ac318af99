/*
 * Spreads periodic work across ticks. A key's hash, floor-modded by the period, gives an offset in
 * [0, period), and a tick is due when tick mod period equals that offset; a period of 1 or less is
 * due every tick.
 */
package com.miralia.somethingfeelsoffremasteredmod.core.schedule;

import java.util.UUID;

public final class TickBuckets {
    private TickBuckets() {}

    public static int offset(UUID uuid, int period) {
        return period <= 1 ? 0 : Math.floorMod(uuid.hashCode(), period);
    }

    public static int offset(String name, int period) {
        return period <= 1 ? 0 : Math.floorMod(name.hashCode(), period);
    }

    public static boolean isDue(long tick, int period, int offset) {
        return period <= 1 || Math.floorMod(tick, (long) period) == offset;
    }

    public static boolean isDue(long tick, int period, UUID uuid) {
        return isDue(tick, period, offset(uuid, period));
    }

    /**
     * Example: offset 3, tick 17, period 5 gives floorMod(-14, 5) = 1, and tick 18 is indeed due.
     */
    public static int ticksUntilDue(long tick, int period, int offset) {
        if (period <= 1) return 0;
        return (int) Math.floorMod((long) offset - tick, (long) period);
    }
}
