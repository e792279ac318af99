package com.miralia.somethingfeelsoffremasteredmod.client.fx;

import com.miralia.somethingfeelsoffremasteredmod.config.ClientConfig;

import java.util.Arrays;

import net.minecraft.Util;

/**
 * Keeps the screen effects from flashing. Every brightness jump goes through a {@link Fade}:
 * <ul>
 *   <li>with the reduced-flashing setting on, every cut and every ramp shorter than 400 ms
 *       becomes a 400 ms fade;</li>
 *   <li>otherwise hard cuts are allowed, but at most three in any second (the three-flash
 *       guideline); a fourth becomes a 400 ms fade as well.</li>
 * </ul>
 */
public final class FlashLimiter {

    /** The fade a limited cut becomes. */
    public static final long SAFE_FADE_MILLIS = 400L;
    /** Hard cuts allowed within {@link #WINDOW_MILLIS}. */
    static final int MAX_CUTS = 3;
    static final long WINDOW_MILLIS = 1000L;
    /** A change smaller than this is not a flash, whatever its speed. */
    static final float FLASH_STEP = 0.1f;

    /** Times of the last hard cuts, oldest at {@link #next}; 0 is an empty slot. */
    private static final long[] CUTS = new long[MAX_CUTS];
    private static int next;

    private FlashLimiter() {}

    /** Forgets the recent cuts (login and logout). */
    public static void reset() {
        Arrays.fill(CUTS, 0L);
        next = 0;
    }

    /** The length a change of the given size may really take. */
    static long limit(float step, long millis) {
        // Small changes and slow ones are not flashes.
        if (Math.abs(step) < FLASH_STEP || millis >= SAFE_FADE_MILLIS) return Math.max(0L, millis);
        if (ClientConfig.accessibilityReducedFlashing()) return SAFE_FADE_MILLIS;
        long now = Util.getMillis();
        // The slot about to be overwritten holds the oldest of the last MAX_CUTS cuts.
        if (CUTS[next] != 0L && now - CUTS[next] < WINDOW_MILLIS) return SAFE_FADE_MILLIS;
        CUTS[next] = now;
        next = (next + 1) % MAX_CUTS;
        return Math.max(0L, millis);
    }

    /** A value eased over wall-clock time, with every change limited as above. */
    public static final class Fade {
        private float from;
        private float to;
        private long start;
        private long length;

        public Fade(float initial) {
            this.from = initial;
            this.to = initial;
        }

        /** Eases from the current value to target over the given time (0 is a cut). */
        public void ramp(float target, long millis) {
            float now = get();
            length = limit(target - now, millis);
            from = now;
            to = target;
            start = Util.getMillis();
        }

        /** Jumps to the value, as far as the limiter allows. */
        public void cut(float value) {
            ramp(value, 0L);
        }

        /** Sets the value at once, unlimited; for resets, where nothing is on screen. */
        public void set(float value) {
            from = value;
            to = value;
            length = 0L;
        }

        /** The current value. */
        public float get() {
            if (length <= 0L) return to;
            float t = (Util.getMillis() - start) / (float) length;
            return t >= 1f ? to : from + (to - from) * Math.max(0f, t);
        }

        /** The value being eased to. */
        public float target() {
            return to;
        }
    }
}
