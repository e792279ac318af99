// Stand-in for Minecraft's FastColor: packed ARGB colour helpers.
package net.minecraft.util;

public class FastColor {
    public static class ARGB32 {
        public static int color(int a, int rgb) { return a << 24 | rgb & 0xFFFFFF; }

        /** Each 8-bit channel linearly interpolated from a to b. */
        public static int lerp(float t, int a, int b) {
            int out = 0;
            for (int shift = 0; shift < 32; shift += 8) {
                int ca = a >>> shift & 255, cb = b >>> shift & 255;
                out |= (ca + Mth.floor(t * (cb - ca)) & 255) << shift;
            }
            return out;
        }
    }
}
