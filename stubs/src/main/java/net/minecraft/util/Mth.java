// Stand-in for Minecraft's Mth: small math helpers.
package net.minecraft.util;

public class Mth {
    public static final float DEG_TO_RAD = (float) (Math.PI / 180.0);
    public static final float RAD_TO_DEG = (float) (180.0 / Math.PI);

    /**
     * Exact Math.sin and Math.cos in this stub, unlike Minecraft, whose versions read a lookup
     * table, so results can differ slightly.
     */
    public static float sin(float a) { return (float) Math.sin(a); }
    public static float cos(float a) { return (float) Math.cos(a); }
    public static int floor(float v) { return (int) Math.floor(v); }
    public static int floor(double v) { return (int) Math.floor(v); }
    public static int ceil(float v) { return (int) Math.ceil(v); }
    public static int ceil(double v) { return (int) Math.ceil(v); }
    /**
     * Exact Math.atan2 in this stub, unlike Minecraft's Mth.atan2, which is a table-based
     * approximation, so angles can differ slightly.
     */
    public static double atan2(double y, double x) { return Math.atan2(y, x); }
    public static int clamp(int v, int lo, int hi) { return Math.min(Math.max(v, lo), hi); }
    public static long clamp(long v, long lo, long hi) { return Math.min(Math.max(v, lo), hi); }
    public static float clamp(float v, float lo, float hi) { return v < lo ? lo : Math.min(v, hi); }
    public static double clamp(double v, double lo, double hi) { return v < lo ? lo : Math.min(v, hi); }
    public static float lerp(float t, float a, float b) { return a + t * (b - a); }
    public static double lerp(double t, double a, double b) { return a + t * (b - a); }
    public static float wrapDegrees(float d) { float r = d % 360f; if (r >= 180f) r -= 360f; if (r < -180f) r += 360f; return r; }
    public static double wrapDegrees(double d) { double r = d % 360.0; if (r >= 180.0) r -= 360.0; if (r < -180.0) r += 360.0; return r; }
    public static int wrapDegrees(int d) { int r = d % 360; if (r >= 180) r -= 360; if (r < -180) r += 360; return r; }
    public static float degreesDifference(float a, float b) { return wrapDegrees(b - a); }
    public static float degreesDifferenceAbs(float a, float b) { return Math.abs(degreesDifference(a, b)); }
    public static float rotLerp(float t, float a, float b) { return a + t * wrapDegrees(b - a); }
    /** The MurmurHash3 32-bit finalizer. */
    public static int murmurHash3Mixer(int x) {
        x ^= x >>> 16;
        x *= 0x85EBCA6B;
        x ^= x >>> 13;
        x *= 0xC2B2AE35;
        return x ^ x >>> 16;
    }

    public static int nextInt(RandomSource r, int min, int max) { return min >= max ? min : r.nextInt(max - min + 1) + min; }
}
