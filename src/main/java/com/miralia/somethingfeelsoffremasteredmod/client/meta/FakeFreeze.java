/*
 * Fakes a game freeze by sleeping on the calling thread with sound paused. freeze allows at most
 * three per rolling hour; it records the stamp and saves before stalling for the configured
 * length, held between 3 and 9 seconds. stall can also be called directly and skips the config and
 * hourly checks.
 */
package com.miralia.somethingfeelsoffremasteredmod.client.meta;

import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.config.ClientConfig;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;

public final class FakeFreeze {

    public static final int MAX_PER_HOUR = 3;
    public static final int MIN_SECONDS = 3;
    public static final int MAX_SECONDS = 9;

    private static final long SLICE_MILLIS = 250L;

    private FakeFreeze() {
    }

    public static boolean allowed() {
        return ClientConfig.metaFreeze() && ClientMetaState.get().freezesInLastHour() < MAX_PER_HOUR;
    }

    public static int configuredSeconds() {
        // Examples: a configured 20 becomes 9, and 1 becomes 3.
        return Math.max(MIN_SECONDS, Math.min(MAX_SECONDS, ClientConfig.metaFreezeSeconds()));
    }

    public static boolean freeze() {
        if (!allowed()) {
            return false;
        }
        ClientMetaState state = ClientMetaState.get();
        // Recorded before the stall, so freezesInLastHour counts it even if the stall is
        // interrupted.
        state.recordFreeze();
        state.saveNow();
        stall(configuredSeconds() * 1000L);
        return true;
    }

    public static void stall(long millis) {
        Minecraft mc = Minecraft.getInstance();
        try {
            mc.getSoundManager().pause();
        } catch (RuntimeException e) {
            MiraLia.LOGGER.debug("[SFO] could not pause the sound engine", e);
        }
        // The request is clamped to 0..9000 ms, so a negative value returns at once and 20,000
        // stalls for 9 seconds.
        long end = Util.getMillis() + Math.max(0L, Math.min(9_000L, millis));
        try {
            while (Util.getMillis() < end) {
                // Sleeps in slices of at most 250 ms, so 5000 ms takes twenty slices. The floor of
                // 1 keeps the last slice from being a zero-length sleep.
                Thread.sleep(Math.min(SLICE_MILLIS, Math.max(1L, end - Util.getMillis())));
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see the interrupt; the stall
            // ends early.
            Thread.currentThread().interrupt();
        } finally {
            try {
                // Runs in finally so sound resumes even after an interrupt.
                mc.getSoundManager().resume();
            } catch (RuntimeException e) {
                MiraLia.LOGGER.debug("[SFO] could not resume the sound engine", e);
            }
        }
    }
}
