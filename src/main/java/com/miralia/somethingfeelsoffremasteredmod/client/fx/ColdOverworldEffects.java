package com.miralia.somethingfeelsoffremasteredmod.client.fx;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * Overworld dimension effects that apply the {@link ColorGrading} cool/warm
 * bias and desaturation to the lightmap and the sunrise colour. With grading
 * inactive, or both values at zero, everything stays vanilla.
 */
public final class ColdOverworldEffects extends DimensionSpecialEffects.OverworldEffects {

    /** Sky-light channel cooling at full cool: red, green and blue factors. */
    private static final float SKY_COOL_R = 0.22f;
    private static final float SKY_COOL_G = 0.08f;
    private static final float SKY_COOL_B = 0.03f;
    /** Sky-light dimming at full desaturation. */
    private static final float SKY_DIM = 0.12f;

    /** Share of the lightmap desaturation kept while {@link PostGrade} runs. */
    private static final float POST_DESAT_SHARE = 0.3f;

    @Override
    public void adjustLightmapColors(ClientLevel level, float partialTicks, float skyDarken,
            float blockLightRedFlicker, float skyLight, int pixelX, int pixelY, Vector3f colors) {
        if (!ColorGrading.active()) {
            return;
        }
        float cool = ColorGrading.cool();
        float desat = ColorGrading.desat();
        if (cool == 0f && desat == 0f) {
            return;
        }

        // Block light 0..15 mapped to 0..1.
        float block = pixelX / 15.0f;
        float r = colors.x;
        float g = colors.y;
        float b = colors.z;

        // Block-light tint: positive cool shifts toward blue, negative toward warm.
        if (cool > 0f) {
            float k = cool * block;
            r *= 1f - 0.24f * k;
            g *= 1f - 0.06f * k;
            // At full cool and block light 15, red is scaled by 0.76 and green by 0.94. Blue
            // becomes b·1.1 + 0.035, so even black picks up a blue tint.
            b = b * (1f + 0.10f * k) + 0.035f * k;
        } else if (cool < 0f) {
            float k = (-cool) * block;
            r *= 1f + 0.10f * k;
            b *= 1f - 0.14f * k;
        }

        // Desaturation grows with sky light and is reduced while PostGrade runs.
        final float skyShare = Mth.clamp(skyLight, 0f, 1f);
        final float share = PostGrade.running() ? POST_DESAT_SHARE : 1f;
        // At full desat this is 0.85 under full sky light and about 0.30 with none. While
        // PostGrade runs it is 0.3 times that, so 0.255 at most.
        float d = Mth.clamp(desat * (0.35f + 0.65f * skyShare) * 0.85f * share, 0f, 1f);
        if (d > 0f) {
            float luma = 0.2126f * r + 0.7152f * g + 0.0722f * b; // Rec.709
            // Desaturate toward a slightly cool grey.
            r = Mth.lerp(d, r, luma * 0.97f);
            g = Mth.lerp(d, g, luma);
            b = Mth.lerp(d, b, luma * 1.05f);
        }

        // Clamped here because display and undisplay expect values in 0..1.
        r = Mth.clamp(r, 0f, 1f);
        g = Mth.clamp(g, 0f, 1f);
        b = Mth.clamp(b, 0f, 1f);

        // Sky-light cooling and dimming, applied in gamma-displayed space.
        float sky = pixelY / 15.0f;
        float ks = Math.max(cool, 0f) * sky;
        // Full desat at sky light 15 dims to 0.88.
        float dim = 1f - SKY_DIM * desat * sky;
        if (ks > 0f || dim < 1f) {
            float gamma = gamma();
            // Scaling in displayed space and mapping back means the brightness option's own
            // brightening lands on the scaled value.
            r = undisplay(display(r, gamma) * (1f - SKY_COOL_R * ks) * dim, gamma);
            g = undisplay(display(g, gamma) * (1f - SKY_COOL_G * ks) * dim, gamma);
            // Blue is capped at 1 before dimming, since undisplay maps any value of 1 or more to
            // 1.
            b = undisplay(Math.min(1f, display(b, gamma) * (1f + SKY_COOL_B * ks)) * dim, gamma);
        }
        colors.set(r, g, b);
    }

    /** Reused buffer for {@code getSunriseColor}. */
    private final float[] sunrise = new float[4];

    @Override
    public float[] getSunriseColor(float timeOfDay, float partialTicks) {
        float[] base = super.getSunriseColor(timeOfDay, partialTicks);
        if (base == null || !ColorGrading.active()) {
            // null is vanilla's answer for "no sunrise", so it is returned as-is.
            return base;
        }
        float desat = ColorGrading.desat();
        float cool = ColorGrading.cool();
        if (desat == 0f && cool == 0f) {
            return base;
        }
        float r = base[0];
        float g = base[1];
        float b = base[2];
        float luma = 0.2126f * r + 0.7152f * g + 0.0722f * b;

        // Desaturate toward luma.
        r = Mth.lerp(desat, r, luma);
        g = Mth.lerp(desat, g, luma);
        b = Mth.lerp(desat, b, luma);

        // Cool shifts toward blue, negative cool toward orange.
        if (cool > 0f) {
            r = Mth.lerp(cool, r, luma * 0.84f);
            g = Mth.lerp(cool, g, luma * 0.94f);
            b = Mth.lerp(cool, b, Math.min(1f, luma * 1.16f + 0.02f));
        } else if (cool < 0f) {
            float w = -cool;
            r = Mth.lerp(w, r, Math.min(1f, luma * 1.12f));
            g = Mth.lerp(w, g, luma * 1.02f);
            b = Mth.lerp(w, b, luma * 0.84f);
        }

        sunrise[0] = Mth.clamp(r, 0f, 1f);
        sunrise[1] = Mth.clamp(g, 0f, 1f);
        sunrise[2] = Mth.clamp(b, 0f, 1f);
        // Desaturation also thins the sunrise band's alpha.
        sunrise[3] = base[3] * (1f - 0.5f * desat);
        return sunrise;
    }

    // ── gamma-display transforms (the Minecraft gamma option) ──
    //
    // display() approximates how the brightness option brightens a lightmap
    // value: a lerp between the value and 1 - (1 - x)^4, weighted by gamma.
    // undisplay() is its numeric inverse.

    private static float gamma() {
        Minecraft mc = Minecraft.getInstance();
        // Falls back to 0.5 when options are not yet loaded.
        return mc.options == null ? 0.5f
                : Mth.clamp(mc.options.gamma().get().floatValue(), 0f, 1f);
    }

    private static float display(float x, float gamma) {
        float inv = 1.0f - x;
        // With x 0.5 and gamma 1 this gives 0.9375; with gamma 0 it returns x.
        return Mth.lerp(gamma, x, 1f - inv * inv * inv * inv);
    }

    /** Numeric inverse of {@link #display} by 14 bisection steps. */
    private static float undisplay(float y, float gamma) {
        if (y <= 0f) return 0f;
        if (y >= 1f) return 1f;
        if (gamma <= 0f) return y; // display is the identity
        float lo = 0f, hi = y; // display(x) >= x, so the inverse is at most y
        // Fourteen halvings narrow the bracket to y/16384.
        for (int i = 0; i < 14; i++) {
            float mid = (lo + hi) * 0.5f;
            if (display(mid, gamma) < y) lo = mid; else hi = mid;
        }
        return (lo + hi) * 0.5f;
    }
}
