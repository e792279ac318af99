package com.miralia.somethingfeelsoffremasteredmod.client.fx;

import com.miralia.somethingfeelsoffremasteredmod.client.phantom.OutOfBodyCamera;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;

/**
 * A dark vignette closing in from the screen edges while the viewer is out of the body, drawn as
 * its own GUI layer just above the camera overlays. It fades in, holds for the effect's length and
 * fades out; it lets go early if the out-of-body view never started or ended first. Below it, the
 * house lights going down ({@link CameraEffects#houseLights()}) darken the whole screen.
 */
public final class VignetteLayer {

    public static final ResourceLocation LAYER =
            ResourceLocation.fromNamespaceAndPath("miralia", "fx_vignette");

    /** Darkness at the very edge at full strength. */
    private static final float MAX_ALPHA = 0.85f;
    private static final long FADE_IN_MILLIS = 1200L;
    private static final long FADE_OUT_MILLIS = 1500L;
    /** Ticks the out-of-body view is given to start before the vignette stops waiting for it. */
    private static final int START_GRACE_TICKS = 10;
    /** The vignette reaches this share of the smaller screen side, in this many rings. */
    private static final float DEPTH = 0.3f;
    private static final int RINGS = 12;

    private static final FlashLimiter.Fade ALPHA = new FlashLimiter.Fade(0f);
    /** Ticks left before the fade out; 0 when idle. */
    private static int remaining;
    /** Ticks since the vignette started. */
    private static int age;

    private VignetteLayer() {}

    /** Starts the vignette for the length of an out-of-body view. */
    public static void outOfBody(int ticks) {
        int length = ticks > 0 ? Math.min(ticks, OutOfBodyCamera.MAX_TICKS) : OutOfBodyCamera.DEFAULT_TICKS;
        ALPHA.ramp(MAX_ALPHA, FADE_IN_MILLIS);
        remaining = length;
        age = 0;
    }

    public static void tick(Minecraft mc) {
        if (remaining <= 0) return;
        age++;
        // The length ran out, or the camera is back (or was refused) after the grace period.
        if (--remaining <= 0 || (age > START_GRACE_TICKS && !OutOfBodyCamera.active())) {
            remaining = 0;
            ALPHA.ramp(0f, FADE_OUT_MILLIS);
        }
    }

    public static void reset() {
        ALPHA.set(0f);
        remaining = 0;
        age = 0;
    }

    public static void render(GuiGraphics graphics, DeltaTracker delta) {
        int w = graphics.guiWidth();
        int h = graphics.guiHeight();
        int dim = Math.round((1f - CameraEffects.houseLights()) * 255f);
        if (dim > 0) graphics.fill(0, 0, w, h, FastColor.ARGB32.color(dim, 0x000000));
        float alpha = ALPHA.get();
        if (alpha <= 0.003f) return;
        int depth = Math.max(1, Math.round(Math.min(w, h) * DEPTH));
        // Side by side frames, each one ring further in and lighter, so the dark falls off
        // toward the middle.
        for (int i = 0; i < RINGS; i++) {
            int inset = depth * i / RINGS;
            int band = Math.max(1, depth / RINGS);
            float share = 1f - (float) i / RINGS;
            int a = Math.round(alpha * share * share * 255f);
            if (a <= 0) continue;
            int color = FastColor.ARGB32.color(a, 0x000000);
            graphics.fill(inset, inset, w - inset, inset + band, color);
            graphics.fill(inset, h - inset - band, w - inset, h - inset, color);
            graphics.fill(inset, inset + band, inset + band, h - inset - band, color);
            graphics.fill(w - inset - band, inset + band, w - inset, h - inset - band, color);
        }
    }
}
