package com.miralia.somethingfeelsoffremasteredmod.client.render;

import java.util.Arrays;

/**
 * Skin variants derived from a player's own 64×64 skin.
 *
 * Pure functions over {@code int[64×64]} pixels, kept in NativeImage
 * layout ({@code 0xAABBGGRR}).
 */
final class SkinVariants {

    /**
     * Every pixel array is SIZE × SIZE, indexed as y * SIZE + x.
     */
    static final int SIZE = 64;

    /* Face rows and columns searched for eye pixels */
    private static final int EYE_ROW_FIRST = 11;
    private static final int EYE_ROW_LAST = 12;
    private static final int EYE_ROW_PRIMARY = 12;
    private static final int EYE_U_FIRST = 9;
    private static final int EYE_U_LAST = 14;
    /** Bounds for the skin-distance threshold above which a pixel counts
     * as an eye. */
    private static final int EYE_THRESHOLD_MIN = 16;
    private static final int EYE_THRESHOLD_MAX = 40;
    /** Largest channel difference for two pixels to count as the same
     * skin tone. */
    private static final int SKIN_RADIUS = 24;
    /** Outside the primary eye row, a pixel within this of the hair
     * colour is not taken for an eye. */
    private static final int HAIR_TOLERANCE = 32;

    private static final int SIL_R = 11;
    private static final int SIL_G = 12;
    private static final int SIL_B = 15;
    /**
     * Noise scale: luminance 255 adds round(15.3) = 15 to each base channel.
     */
    private static final float SIL_NOISE = 0.06F;

    private SkinVariants() {}

    /**
     * (u, v) is the texture origin of the box. w, h and d are its width, height and depth in
     * pixels. overlay marks second-layer boxes.
     */
    private record Box(int u, int v, int w, int h, int d, boolean overlay) {

        /** Top, bottom, right, front, left and back faces in the skin
         * layout, each as {x, y, width, height}. */
        int[][] faces() {
            // For the head (0, 0, 8, 8, 8): top at (8, 0), bottom at (16, 0), right at (0, 8),
            // front at (8, 8), left at (16, 8), back at (24, 8), each 8×8.
            return new int[][] {
                {u + d, v, w, d},
                {u + d + w, v, w, d},
                {u, v + d, d, h},
                {u + d, v + d, w, h},
                {u + d + w, v + d, d, h},
                {u + d + w + d, v + d, w, h}
            };
        }
    }

    private static Box[] boxes(boolean slim) {
        // Slim arms are 3 pixels wide instead of 4.
        int arm = slim ? 3 : 4;
        return new Box[] {
            new Box(0, 0, 8, 8, 8, false),      /* head */
            new Box(32, 0, 8, 8, 8, true),      /* hat */
            new Box(16, 16, 8, 12, 4, false),   /* body */
            new Box(16, 32, 8, 12, 4, true),    /* jacket */
            new Box(40, 16, arm, 12, 4, false), /* R arm */
            new Box(40, 32, arm, 12, 4, true),  /* R sleeve */
            new Box(32, 48, arm, 12, 4, false), /* L arm */
            new Box(48, 48, arm, 12, 4, true),  /* L sleeve */
            new Box(0, 16, 4, 12, 4, false),    /* R leg */
            new Box(0, 32, 4, 12, 4, true),     /* R pants */
            new Box(16, 48, 4, 12, 4, false),   /* L leg */
            new Box(0, 48, 4, 12, 4, true)
        };
    }

    /** Every face averaged into 4×4 cells of a single colour. Overlay
     * cells that are mostly transparent are cleared. */
    static int[] mush(int[] src, boolean slim) {
        // Starts from a copy, so pixels outside every face keep their source values.
        int[] out = src.clone();
        for (Box box : boxes(slim)) {
            for (int[] face : box.faces()) {
                int fx = face[0], fy = face[1], fw = face[2], fh = face[3];
                for (int cy = 0; cy < fh; cy += 4) {
                    for (int cx = 0; cx < fw; cx += 4) {
                        // Faces not a multiple of 4 get narrower edge cells. A slim arm front of
                        // 3×12 becomes three 3×4 cells.
                        int w = Math.min(4, fw - cx);
                        int h = Math.min(4, fh - cy);
                        averageCell(src, out, fx + cx, fy + cy, w, h, box.overlay());
                    }
                }
            }
        }
        return out;
    }

    private static void averageCell(int[] src, int[] out, int x0, int y0, int w, int h, boolean overlay) {
        long r = 0, g = 0, b = 0;
        int visible = 0;
        int total = w * h;
        for (int y = y0; y < y0 + h; y++) {
            for (int x = x0; x < x0 + w; x++) {
                int p = src[y * SIZE + x];
                int a = alpha(p);
                // Base-layer cells average every pixel whatever its alpha. Overlay cells count
                // only pixels with alpha of at least 128.
                if (!overlay || a >= 128) {
                    r += red(p);
                    g += green(p);
                    b += blue(p);
                    visible++;
                }
            }
        }
        /* Overlay cells are only filled when at least half their pixels
         * are visible */
        boolean fill = visible > 0 && (!overlay || visible * 2 >= total);
        // A filled cell is written fully opaque. An unfilled cell becomes fully transparent. A 4×4
        // overlay cell needs at least 8 counted pixels.
        int fillColor = fill ? abgr(255, (int) (b / visible), (int) (g / visible), (int) (r / visible)) : 0;
        for (int y = y0; y < y0 + h; y++) {
            for (int x = x0; x < x0 + w; x++) {
                out[y * SIZE + x] = fillColor;
            }
        }
    }

    /** The eyes on the face painted over in the target's own skin
     * colour, and cleared from the hat layer. */
    static int[] eyeless(int[] src) {
        int[] out = src.clone();
        int[] skin = skinReference(src);
        // Threshold is a fifth of skin luminance, held to 16..40. Luminance 150 gives 30,
        // luminance 50 gives 10, raised to 16, and luminance 250 gives 50, lowered to 40.
        int threshold = Math.clamp(
            Math.round(0.2F * luminance(abgr(0xFF, skin[2], skin[1], skin[0]))),
            EYE_THRESHOLD_MIN,
            EYE_THRESHOLD_MAX
        );
        int[] hair = hairReference(src);
        int paint = abgr(0xFF, skin[2], skin[1], skin[0]);
        for (int y = EYE_ROW_FIRST; y <= EYE_ROW_LAST; y++) {
            // On the primary row the hair test is skipped, so any pixel far enough from skin
            // counts as an eye.
            boolean primary = y == EYE_ROW_PRIMARY;
            for (int x = EYE_U_FIRST; x <= EYE_U_LAST; x++) {
                if (isEye(src[y * SIZE + x], skin, hair, threshold, primary)) {
                    out[y * SIZE + x] = paint;
                }
                /* the hat-layer twin at +32; eye pixels there are
                 * cleared */
                int hx = x + 32;
                int hp = src[y * SIZE + hx];
                // Hat pixels are only considered when drawn at all. Matches are cleared to
                // transparent, not painted.
                if (alpha(hp) > 0 && isEye(hp, skin, hair, threshold, primary)) {
                    out[y * SIZE + hx] = 0;
                }
            }
        }
        return out;
    }

    private static boolean isEye(int p, int[] skin, int[] hair, int threshold, boolean primaryRow) {
        return maxDiff(p, skin) > threshold && (primaryRow || maxDiff(p, hair) > HAIR_TOLERANCE);
    }

    private static int[] skinReference(int[] src) {
        /* Candidates are a fixed set of face pixels. The colour shared by
         * the most candidates wins, and the reference is the average of
         * the candidates that agree with it. */
        int[] cells = {841, 842, 843, 844, 845, 846, 905, 906, 909, 910, 779, 780};
        // The indices are flat y * SIZE + x positions.
        int best = src[cells[0]];
        // Starting below zero means the first candidate always takes the lead. Ties keep the
        // earlier candidate. Each candidate matches itself, so bestCount is at least 1.
        int bestCount = -1;
        for (int c : cells) {
            int[] rgb = rgb(src[c]);
            int count = 0;
            for (int d : cells) {
                if (maxDiff(src[d], rgb) <= SKIN_RADIUS) count++;
            }
            if (count > bestCount) {
                bestCount = count;
                best = src[c];
            }
        }
        int[] center = rgb(best);
        int r = 0, g = 0, b = 0;
        // Same test as the count above, so exactly bestCount pixels are summed and the divisor
        // matches.
        for (int d : cells) {
            if (maxDiff(src[d], center) <= SKIN_RADIUS) {
                r += red(src[d]);
                g += green(src[d]);
                b += blue(src[d]);
            }
        }
        return new int[] {Math.round((float) r / bestCount), Math.round((float) g / bestCount), Math.round((float) b / bestCount)};
    }

    private static int[] hairReference(int[] src) {
        /* The top two rows of the face, hat layer preferred where it is
         * drawn; the median by luminance */
        int[] px = new int[16];
        int n = 0;
        for (int y = 8; y <= 9; y++) {
            for (int x = 8; x < 16; x++) {
                int hat = src[y * SIZE + x + 32];
                // Any nonzero hat alpha, however faint, makes the hat pixel win.
                px[n++] = alpha(hat) > 0 ? hat : src[y * SIZE + x];
            }
        }
        Integer[] boxed = Arrays.stream(px).boxed().toArray(Integer[]::new);
        Arrays.sort(boxed, (a, b) -> Integer.compare(luminance(a), luminance(b)));
        // With 16 entries the median is index 8, the upper of the two middle values.
        return rgb(boxed[boxed.length / 2]);
    }

    private static int[] rgb(int abgr) {
        return new int[] {red(abgr), green(abgr), blue(abgr)};
    }

    private static int maxDiff(int p, int[] rgb) {
        return Math.max(
            Math.abs(red(p) - rgb[0]),
            Math.max(Math.abs(green(p) - rgb[1]), Math.abs(blue(p) - rgb[2]))
        );
    }

    /** Greyscale by luminance, alpha kept. */
    static int[] grey(int[] src) {
        int[] out = new int[src.length];
        for (int i = 0; i < src.length; i++) {
            int p = src[i];
            int l = luminance(p);
            // Pixels with zero alpha still get a grey from their hidden colour.
            out[i] = abgr(alpha(p), l, l, l);
        }
        return out;
    }

    /** A near-black fill, lightly shaded by the skin's own luminance.
     * Fully transparent pixels stay clear. */
    static int[] silhouette(int[] src) {
        int[] out = new int[src.length];
        for (int i = 0; i < src.length; i++) {
            int p = src[i];
            int a = alpha(p);
            if (a == 0) {
                out[i] = 0;
            } else {
                int noise = Math.round(luminance(p) * SIL_NOISE);
                // Channels stay near black. At most 15 is added, so red ranges 11..26, green
                // 12..27 and blue 15..30.
                out[i] = abgr(a, SIL_B + noise, SIL_G + noise, SIL_R + noise);
            }
        }
        return out;
    }

    /** Every visible pixel pushed part-way toward the {@code 0xRRGGBB}
     * colour, per channel. */
    static int[] tint(int[] base, int rgb, float amount) {
        // Amount 0 keeps the pixel, and amount 1 gives the tint colour. Red 100 toward 200 at 0.25
        // gives 125. Out-of-range amounts are saturated by abgr's clamp. Transparent pixels become
        // 0.
        int tr = (rgb >> 16) & 0xFF, tg = (rgb >> 8) & 0xFF, tb = rgb & 0xFF;
        int[] out = new int[base.length];
        for (int i = 0; i < base.length; i++) {
            int p = base[i];
            int a = alpha(p);
            if (a == 0) {
                out[i] = 0;
            } else {
                int r = Math.round(red(p) + (tr - red(p)) * amount);
                int g = Math.round(green(p) + (tg - green(p)) * amount);
                int b = Math.round(blue(p) + (tb - blue(p)) * amount);
                out[i] = abgr(a, b, g, r);
            }
        }
        return out;
    }

    /** Mean {@code 0xRRGGBB} of the opaque torso-front pixels, or mid
     *  grey when there are none. */
    static int torsoRgb(int[] src) {
        long r = 0, g = 0, b = 0;
        int n = 0;
        // This is the body's front face from boxes(): origin (20, 20), 8 wide and 12 tall.
        for (int y = 20; y < 32; y++) {
            for (int x = 20; x < 28; x++) {
                int p = src[y * SIZE + x];
                if (alpha(p) >= 128) {
                    r += red(p);
                    g += green(p);
                    b += blue(p);
                    n++;
                }
            }
        }
        // No opaque pixels would mean dividing by zero.
        if (n == 0) return 0x808080;
        // Packed as 0xRRGGBB, unlike the 0xAABBGGRR pixels elsewhere in this class.
        return ((int) (r / n) << 16) | ((int) (g / n) << 8) | (int) (b / n);
    }

    /** True when nothing is drawn in rows 8–31, columns 0–39 of the
     * skin. */
    static boolean looksEmpty(int[] src) {
        for (int y = 8; y < 32; y++) {
            for (int x = 0; x < 40; x++) {
                if (alpha(src[y * SIZE + x]) != 0) return false;
            }
        }
        return true;
    }

    /**
     * The unsigned shift binds tighter than the mask, so each accessor reads one byte.
     */
    static int alpha(int abgr) { return abgr >>> 24 & 0xFF; }
    static int blue(int abgr) { return abgr >>> 16 & 0xFF; }
    static int green(int abgr) { return abgr >>> 8 & 0xFF; }
    static int red(int abgr) { return abgr & 0xFF; }

    /**
     * Each channel is clamped to 0..255, so an out-of-range value saturates instead of spilling
     * into the neighbouring byte.
     */
    static int abgr(int a, int b, int g, int r) {
        return clamp(a) << 24 | clamp(b) << 16 | clamp(g) << 8 | clamp(r);
    }

    /** Rec. 601 luma of the colour channels. */
    private static int luminance(int abgr) {
        // The weights sum to 1, so the result is at most 255. The clamp covers float rounding.
        return clamp(Math.round(
            0.299F * red(abgr) + 0.587F * green(abgr) + 0.114F * blue(abgr)
        ));
    }

    private static int clamp(int v) { return v < 0 ? 0 : Math.min(255, v); }
}
