package com.miralia.somethingfeelsoffremasteredmod.client.fx;

import com.miralia.somethingfeelsoffremasteredmod.client.ClientState;
import com.miralia.somethingfeelsoffremasteredmod.config.ClientConfig;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.Cue;
import com.miralia.somethingfeelsoffremasteredmod.net.DescentSyncPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.core.GlobalPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FogType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Client-side color grade, fog and fog-pulse system driven by the descent
 * phase. Each phase maps to a grade stop; the grade eases between stops and
 * is published per frame for the fog hooks and the post shader.
 */
@EventBusSubscriber(modid = "miralia", value = Dist.CLIENT)
public final class ColorGrading {

    private ColorGrading() {}

    // ---- the grade -------------------------------------------------------

    /**
     * One stop of the grade.
     *  - cool:       blue wash strength (negative warms).
     *  - desat:      global mix toward luma.
     *  - fogScale:   far-fog multiplier (1 = vanilla).
     *  - duskMono:   how strongly dusk pulls the grade toward monochrome.
     *  - saturation: saturation multiplier.
     *  - tint:       tint strength.
     *  - lift:       shadow lift.
     *  - warmKeep:   how much warm color is kept under the cool wash.
     *  - depth:      depth channel, 0..1.
     *  - fade:       fade channel, 0..1.
     */
    public record Grade(float cool, float desat, float fogScale, float duskMono,
            float saturation, float tint, float lift, float warmKeep,
            float depth, float fade) {
        static final Grade NONE = new Grade(0f, 0f, 1f, 0f, 1f, 0f, 0f, 0f, 0f, 0f);

        Grade lerp(Grade to, float t) {
            return new Grade(Mth.lerp(t, cool, to.cool), Mth.lerp(t, desat, to.desat),
                    Mth.lerp(t, fogScale, to.fogScale), Mth.lerp(t, duskMono, to.duskMono),
                    Mth.lerp(t, saturation, to.saturation), Mth.lerp(t, tint, to.tint),
                    Mth.lerp(t, lift, to.lift), Mth.lerp(t, warmKeep, to.warmKeep),
                    Mth.lerp(t, depth, to.depth), Mth.lerp(t, fade, to.fade));
        }
    }

    /**
     * Grade stops indexed by descent phase; phase 8 reuses stop 1.
     */
    private static final Grade[] PHASES = {
            Grade.NONE,
            new Grade(0.10f, 0.08f, 0.97f, 0.0f, 0.93f, 0.12f, 0.04f, 0.0f, 0.0f, 0.0f),
            new Grade(0.20f, 0.16f, 0.93f, 0.0f, 0.85f, 0.25f, 0.08f, 0.0f, 0.0f, 0.0f),
            new Grade(0.30f, 0.24f, 0.89f, 0.0f, 0.72f, 0.38f, 0.15f, 0.15f, 0.0f, 0.0f),
            new Grade(0.42f, 0.34f, 0.84f, 0.0f, 0.55f, 0.55f, 0.25f, 0.30f, 0.05f, 0.0f),
            new Grade(0.26f, 0.20f, 0.90f, 0.0f, 0.78f, 0.30f, 0.12f, 0.20f, 0.0f, 0.0f),
            new Grade(0.52f, 0.56f, 0.75f, 1.0f, 0.20f, 0.80f, 0.38f, 0.60f, 0.15f, 0.0f),
            new Grade(0.46f, 0.50f, 0.75f, 1.0f, 0.28f, 0.22f, 0.16f, 0.75f, 0.55f, 0.60f),
    };

    /** Warm grade, blended in near the hearth and during false dawns. */
    private static final Grade WARM = new Grade(-0.06f, 0.0f, 1.0f, 0.0f, 1.04f, -0.55f, 0.0f, 0.0f, 0.0f, 0.0f);
    private static final float DUSK_SATURATION = 0.05f;
    /** Share of the saturation pull kept outside the overworld. */
    private static final float OTHER_DIMENSION_SHARE = 0.6f;
    /** Share of the fog-scale pull kept while the post shader runs. */
    private static final float POST_FOG_SHARE = 0.35f;
    private static final float POST_TERRAIN_NEAR_DROP = 0.9f;
    private static final float POST_SKY_CLIMB = 0.3f;
    private static final float POST_SKY_ZENITH_VEIL = 0.2f;
    private static final float FALSE_DAWN_KEEP = 0.20f;      // share of the phase stop kept during a false dawn
    private static final float TERRAIN_NEAR_DROP = 2.2f;
    private static final float SKY_ZENITH_VEIL = 0.45f;

    private static final double DAY_TICKS = 24000.0;         // slow phase gradient: one mc day
    private static final double FALSE_DAWN_EASE_TICKS = 20 * 60;
    private static final double HOLDOVER_EASE_TICKS = 120 * 20;
    /** Window after a false dawn ends in which a phase change snaps. */
    private static final double COMMIT_GRACE_TICKS = 20 * 20;
    private static final double HEARTH_RADIUS = 12.0;
    private static final float HEARTH_WARMTH_STEP = 0.01f;   // ~5 s ramp at 20 tps

    // ---- target tracking (tick thread) ------------------------------------

    private static boolean seen;
    private static int lastPhase;
    private static boolean lastFalseDawn;
    private static double falseDawnEnded = -1e9;
    private static Grade from = Grade.NONE;
    private static Grade to = Grade.NONE;
    private static double start;
    private static double length; // 0 = snapped
    private static float hearthWarmth;          // 0..1, builds only in phase 7 near the hearth
    private static float prevHearthWarmth;

    // ---- per-frame published values (render thread) -----------------------

    private static volatile boolean frameActive;
    private static volatile float frameCool;
    private static volatile float frameDesat;
    private static volatile float frameFogScale = 1f;
    private static volatile float framePulse = 1f;
    private static volatile float frameSaturation = 1f;
    private static volatile float frameTint;
    private static volatile float frameLift;
    private static volatile float frameWarmKeep;
    private static volatile float frameDepth;
    private static volatile float frameFade;

    /**
     * released is a one-element array so the release tick can be stamped without rebuilding the
     * record. A value of -1 means not released.
     */
    private record Pulse(int cueId, double start, double duration, float strength, double[] released) {}
    /** Guarded by its own monitor: mutated on the tick thread, iterated on the render thread. */
    private static final List<Pulse> PULSES = new ArrayList<>();

    // ---- reads (render thread) --------------------------------------------

    public static boolean active() { return frameActive; }
    public static float cool() { return frameActive ? frameCool : 0f; }
    public static float desat() { return frameActive ? frameDesat : 0f; }
    public static float saturation() { return frameActive ? frameSaturation : 1f; }
    public static float tint() { return frameActive ? frameTint : 0f; }
    public static float lift() { return frameActive ? frameLift : 0f; }
    public static float warmKeep() { return frameActive ? frameWarmKeep : 0f; }
    public static float depth() { return frameActive ? frameDepth : 0f; }
    public static float fade() { return frameActive ? frameFade : 0f; }
    public static float pulseFactor() { return framePulse; }

    /** The settled target (after phase/false-dawn mapping, before easing). */
    public static Grade target() { return to; }

    // ---- networking ---------------------------------------------------------

    static void onDescent(DescentSyncPayload payload) {
        int phase = payload.phase();
        boolean falseDawn = payload.has(DescentSyncPayload.FLAG_FALSE_DAWN);
        Grade next = targetFor(phase, falseDawn);
        double now = AtmosphereFx.ticks();

        // The first sync snaps so the grade does not ease in from NONE.
        if (!seen) {
            snap(next);
        } else if (phase != lastPhase) {
            // Phase change: snap while a false dawn is active or has just
            // ended; otherwise ease, faster for phase 8.
            if (lastFalseDawn || now - falseDawnEnded <= COMMIT_GRACE_TICKS) snap(next);
            else if (phase == 8) lerpTo(next, now, HOLDOVER_EASE_TICKS);
            else lerpTo(next, now, DAY_TICKS);
        } else if (falseDawn != lastFalseDawn) {
            if (falseDawn) {
                // False dawn: ease toward warm.
                lerpTo(next, now, FALSE_DAWN_EASE_TICKS);
            } else {
                // False dawn over: snap back and open the grace window.
                snap(next);
                falseDawnEnded = now;
            }
        } else if (!next.equals(to)) {
            lerpTo(next, now, DAY_TICKS);
        }

        seen = true;
        lastPhase = phase;
        lastFalseDawn = falseDawn;
    }

    static Grade targetFor(int phase, boolean falseDawn) {
        Grade base = phase >= 0 && phase < PHASES.length ? PHASES[phase]
                : phase == 8 ? PHASES[1] : Grade.NONE;
        // The result is 80% WARM and 20% of the phase stop. For phase 6, tint = -0.55 + 0.2 *
        // (0.80 + 0.55) = -0.28.
        return falseDawn ? WARM.lerp(base, FALSE_DAWN_KEEP) : base;
    }

    private static void snap(Grade grade) {
        from = grade;
        to = grade;
        length = 0.0;
    }

    private static void lerpTo(Grade grade, double now, double ticks) {
        from = current(now);
        to = grade;
        start = now;
        length = ticks;
    }

    private static Grade current(double now) {
        // Starting from current(now) lets an interrupted ease continue from the grade on screen
        // instead of jumping back to the old target.
        if (length <= 0.0) return to;
        // Once the ease completes, this collapses to the snapped state (length 0, from = to).
        // Smoothstep example: t = 0.25 gives s = 0.15625, and t = 0.5 gives s = 0.5.
        double t = (now - start) / length;
        if (t >= 1.0) { length = 0.0; from = to; return to; }
        float s = (float) Mth.clamp(t, 0.0, 1.0);
        s = s * s * (3f - 2f * s);
        return from.lerp(to, s);
    }

    // ---- per-tick bookkeeping (client tick) ----------------------------------

    static void tick(Minecraft mc) {
        // The previous value is kept so the render thread can interpolate warmth across the
        // partial tick. A full ramp from 0 to 1 takes 100 ticks.
        prevHearthWarmth = hearthWarmth;
        // Hearth warmth only builds in phase 7 while standing near the hearth.
        boolean warm = ClientState.phaseId() == 7 && inHearth(mc);
        hearthWarmth = Mth.clamp(hearthWarmth + (warm ? HEARTH_WARMTH_STEP : -HEARTH_WARMTH_STEP), 0f, 1f);
        double now = AtmosphereFx.ticks();
        synchronized (PULSES) {
            // Pulses are dropped one tick after their duration ends, or 20 ticks after release,
            // which matches the release fade in computePulse.
            PULSES.removeIf(p -> now - p.start() > p.duration() + 1.0
                    || (p.released()[0] >= 0.0 && now - p.released()[0] > 20.0));
        }
    }

    private static boolean inHearth(Minecraft mc) {
        Optional<GlobalPos> hearth = ClientState.hearth();
        if (hearth.isEmpty() || mc.level == null || mc.player == null) return false;
        GlobalPos pos = hearth.get();
        if (!mc.level.dimension().equals(pos.dimension())) return false;
        double dx = mc.player.getX() - (pos.pos().getX() + 0.5);
        double dy = mc.player.getY() - pos.pos().getY();
        double dz = mc.player.getZ() - (pos.pos().getZ() + 0.5);
        // This is a horizontal circle around the block centre plus a ±6-block vertical band
        // measured from the block's base.
        return dx * dx + dz * dz <= HEARTH_RADIUS * HEARTH_RADIUS && Math.abs(dy) <= 6.0;
    }

    // ---- fog pulses from cues ------------------------------------------------

    static void onFogPulse(Cue cue) {
        // Durations are capped at 1200 ticks and default to 100. A non-positive yaw falls back to
        // strength 0.6.
        int ticks = cue.durationTicks() > 0 ? Math.min(cue.durationTicks(), 1200) : 100;
        float strength = cue.yaw() > 0.0F ? Mth.clamp(cue.yaw(), 0f, 1f) : 0.6f;
        synchronized (PULSES) {
            PULSES.add(new Pulse(cue.id(), AtmosphereFx.ticks(), ticks, strength, new double[] { -1.0 }));
        }
    }

    static void onEndCue(Cue cue) {
        synchronized (PULSES) {
            for (Pulse p : PULSES) {
                // Only the first end cue stamps a release, so repeated end cues do not restart the
                // fade.
                if (p.cueId() == cue.target() && p.released()[0] < 0.0) {
                    p.released()[0] = AtmosphereFx.ticks();
                }
            }
        }
    }

    // ---- lifecycle / per-frame ----------------------------------------------------

    static void reset() {
        seen = false;
        // With seen false, the next payload snaps regardless of lastPhase.
        lastPhase = 0;
        lastFalseDawn = false;
        falseDawnEnded = -1e9;
        snap(Grade.NONE);
        hearthWarmth = 0f;
        prevHearthWarmth = 0f;
        frameActive = false;
        frameCool = 0f;
        frameDesat = 0f;
        frameFogScale = 1f;
        framePulse = 1f;
        frameSaturation = 1f;
        frameTint = 0f;
        frameLift = 0f;
        frameWarmKeep = 0f;
        frameDepth = 0f;
        frameFade = 0f;
        synchronized (PULSES) {
            PULSES.clear();
        }
    }

    @SubscribeEvent
    public static void onRenderFrame(RenderFrameEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || mc.player == null) {
            frameActive = false;
            // The pulse is reset here too, so the fog hook cannot keep a stale factor with no
            // level loaded.
            framePulse = 1f;
            PostGrade.beginFrame(false);
            return;
        }
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        double now = AtmosphereFx.ticks() + partial;

        // Pulses apply even with the grade switched off.
        framePulse = computePulse(now);

        boolean enabled = ClientConfig.visualColorGrading() && ClientState.synced()
                && !AtmosphereFx.inWings();
        if (!enabled) {
            frameActive = false;
            PostGrade.beginFrame(false);
            return;
        }

        Grade grade = current(now);

        float warmth = Mth.lerp(partial, prevHearthWarmth, hearthWarmth);
        if (warmth > 0.0f) grade = grade.lerp(WARM, warmth);

        ResourceKey<Level> dimension = level.dimension();
        boolean overworld = dimension == Level.OVERWORLD;
        // Only positive cool and tint are halved outside the overworld. Warming (negative) values
        // pass unchanged.
        float dimShare = overworld ? 1.0f : 0.5f;

        float dusk = grade.duskMono() > 0.0f && level.dimensionType().hasSkyLight()
                ? duskFactor(level, partial) : 0.0f;

        frameCool = grade.cool() * (grade.cool() > 0f ? dimShare : 1f);
        // Dusk pulls desaturation toward near-mono, scaled by the stop's duskMono.
        frameDesat = Mth.clamp(grade.desat() + (0.92f - grade.desat()) * dusk * grade.duskMono(), 0f, 0.95f);
        frameFogScale = grade.fogScale();
        float saturation = grade.saturation();
        saturation = Mth.lerp(dusk * grade.duskMono(), saturation, Math.min(saturation, DUSK_SATURATION));
        // Outside the overworld the saturation pull is softened toward neutral.
        if (!overworld && saturation < 1.0f) saturation = 1.0f - (1.0f - saturation) * OTHER_DIMENSION_SHARE;
        frameSaturation = Mth.clamp(saturation, 0f, 1.2f);
        frameTint = grade.tint() * (grade.tint() > 0f ? dimShare : 1f);
        frameLift = Mth.clamp(grade.lift(), 0f, 1f);
        // Dusk also folds away most of the warm-keep.
        frameWarmKeep = Mth.clamp(grade.warmKeep() * (1f - 0.80f * dusk * grade.duskMono()), 0f, 1f);
        frameDepth = Mth.clamp(grade.depth(), 0f, 1f);
        frameFade = Mth.clamp(grade.fade(), 0f, 1f);
        frameActive = true;
        PostGrade.beginFrame(true);
    }

    private static float duskFactor(ClientLevel level, float partial) {
        float time = (level.getDayTime() % 24000L) + partial;
        // Dusk peaks at day time 12800 and spans ±1800 ticks (11000 to 14600). At 13700, d = 0.5,
        // which smooths to 0.5.
        float d = Math.abs(time - 12800f) / 1800f;
        if (d >= 1f) return 0f;
        float t = 1f - d;
        return t * t * (3f - 2f * t);
    }

    /** Overlapping pulses multiply (clamped). */
    private static float computePulse(double now) {
        float factor = 1f;
        synchronized (PULSES) {
            for (Pulse p : PULSES) {
                double t = (now - p.start()) / p.duration();
                if (t < 0.0 || t > 1.0) continue;
                // The envelope rises over the first 30%, holds until 60%, then falls over the last
                // 40%.
                double env = t < 0.3 ? smooth(t / 0.3) : (t > 0.6 ? smooth((1.0 - t) / 0.4) : 1.0);
                double released = p.released()[0];
                if (released >= 0.0) {
                    env *= Mth.clamp(1.0 - (now - released) / 20.0, 0.0, 1.0);
                }
                // At strength 0.6 and full envelope, one pulse gives 0.58 and two give 0.3364. The
                // clamp keeps fog at least 15% of its distance.
                factor *= (float) (1.0 - 0.7 * p.strength() * env);
            }
        }
        return Mth.clamp(factor, 0.15f, 1f);
    }

    private static double smooth(double t) {
        double c = Mth.clamp(t, 0.0, 1.0);
        return c * c * (3.0 - 2.0 * c);
    }

    // ---- fog/color render hooks ----------------------------------------------------------

    @SubscribeEvent
    public static void onFogColor(ViewportEvent.ComputeFogColor event) {
        if (!frameActive) return;
        FogType fluid = event.getCamera().getFluidInCamera();
        // Only air and water fog colour is graded. Lava, powder snow and other fluids are left
        // alone.
        if (fluid != FogType.NONE && fluid != FogType.WATER) return;

        float r = event.getRed();
        float g = event.getGreen();
        float b = event.getBlue();

        float desat = frameDesat;
        float cool = frameCool;
        // Rec. 709 luma. Desaturation runs first, then the cool or warm shift is applied toward
        // luma-based targets.
        float luma = 0.2126f * r + 0.7152f * g + 0.0722f * b;
        r = Mth.lerp(desat, r, luma);
        g = Mth.lerp(desat, g, luma);
        b = Mth.lerp(desat, b, luma);

        if (cool > 0f) {
            r = Mth.lerp(cool, r, luma * 0.84f);
            g = Mth.lerp(cool, g, luma * 0.94f);
            b = Mth.lerp(cool, b, Math.min(1f, luma * 1.16f + 0.02f));
        } else if (cool < 0f) {
            // Negative cool warms instead.
            float w = -cool;
            r = Mth.lerp(w, r, Math.min(1f, luma * 1.12f));
            g = Mth.lerp(w, g, luma * 1.02f);
            b = Mth.lerp(w, b, luma * 0.84f);
        }

        event.setRed(Mth.clamp(r, 0f, 1f));
        event.setGreen(Mth.clamp(g, 0f, 1f));
        event.setBlue(Mth.clamp(b, 0f, 1f));
    }

    @SubscribeEvent
    public static void onRenderFog(ViewportEvent.RenderFog event) {
        // Wings keep their own atmosphere; never touch fluid fog or blindness/darkness.
        if (AtmosphereFx.inWings()) return;
        if (event.getType() != FogType.NONE) return;
        if (event.getCamera().getEntity() instanceof LivingEntity living
                && (living.hasEffect(MobEffects.BLINDNESS) || living.hasEffect(MobEffects.DARKNESS))) return;

        float pulse = framePulse;
        float desat = frameDesat;
        float vanillaNear = event.getNearPlaneDistance();
        float vanillaFar = event.getFarPlaneDistance();

        // With the post shader running, only part of the fog-scale pull is applied here.
        boolean post = PostGrade.running();
        // Example: frameFogScale 0.75 with post running gives 1 - 0.25 * 0.35 = 0.9125.
        float fogScale = post ? 1.0f - (1.0f - frameFogScale) * POST_FOG_SHARE : frameFogScale;

        // Terrain: scale far fog and pull the near plane in with desaturation.
        // Sky: shorten far fog and push the near plane negative with desaturation.
        float near;
        float far;
        if (frameActive && event.getMode() == FogRenderer.FogMode.FOG_TERRAIN) {
            far = vanillaFar * fogScale * pulse;
            float vanillaFraction = vanillaFar > 0f ? vanillaNear / vanillaFar : 0.9f;
            // The min keeps near from moving past the scaled vanilla near. The 0.9 fraction covers
            // a zero far plane.
            near = Math.min(vanillaNear * fogScale * pulse,
                    far * terrainNearFraction(vanillaFraction, desat,
                            post ? POST_TERRAIN_NEAR_DROP : TERRAIN_NEAR_DROP));
        } else if (frameActive && event.getMode() == FogRenderer.FogMode.FOG_SKY) {
            // Example without post: desat 0.5 shortens sky far to 70% of vanilla.
            far = vanillaFar * pulse * (1f - (post ? POST_SKY_CLIMB : 0.60f) * desat);
            near = Math.min(vanillaNear * pulse, -far * (post ? POST_SKY_ZENITH_VEIL : SKY_ZENITH_VEIL) * desat);
        } else {
            far = vanillaFar * pulse;
            near = vanillaNear * pulse;
        }
        // If nothing is shortened, return uncancelled and leave vanilla fog as is. Changed
        // distances only take effect when the event is cancelled.
        if (far >= vanillaFar * 0.999f && near >= vanillaNear - 0.01f) return;

        event.setFarPlaneDistance(far);
        event.setNearPlaneDistance(near);
        event.setCanceled(true);
    }

    /** Lowest near-plane fraction of the far plane for terrain fog. */
    private static final float TERRAIN_NEAR_MIN = -0.15f;

    static float terrainNearFraction(float vanillaFraction, float desat, float drop) {
        // Example: fraction 0.9, desat 0.56, drop 2.2 gives 0.9 - 2.2 * 0.3136 ≈ 0.21. The result
        // never goes below -0.15.
        return Math.max(TERRAIN_NEAR_MIN, vanillaFraction - drop * desat * desat);
    }
}
