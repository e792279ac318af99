package com.miralia.somethingfeelsoffremasteredmod.client.fx;

import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.client.ClientState;
import com.miralia.somethingfeelsoffremasteredmod.config.ClientConfig;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.Cue;
import com.miralia.somethingfeelsoffremasteredmod.net.CameraEffectPayload;
import com.miralia.somethingfeelsoffremasteredmod.net.DescentSyncPayload;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Vector3f;

/**
 * Discrete camera motions: the dolly zoom and the follower reveal, plus the
 * house-light ramp and the hand-off of camera payloads to the breath,
 * blackout and vignette layers.
 * <p>
 * The dolly widens the FOV, rolls the camera slightly and, for first-person
 * player cameras, pulls the eye back along the view axis without clipping
 * into blocks. All of it scales with the {@code visualCameraEffectStrength}
 * setting. If {@link Camera#setPosition} ever throws, the pull-back is
 * disabled for the session and the dolly uses the field of view only.
 */
@EventBusSubscriber(modid = "miralia", value = Dist.CLIENT)
public final class CameraEffects {

    private CameraEffects() {
    }

    /** Default dolly length in ticks. */
    public static final int DEFAULT_DOLLY_TICKS = 60;

    /** Peak FOV increase at full strength, normal motion. */
    private static final float MAX_FOV = 35f;

    /** Peak FOV increase at full strength, reduced motion. */
    private static final float MAX_FOV_REDUCED = 5f;

    /** Peak roll, degrees — normal motion only. */
    private static final float MAX_ROLL = 4f;

    /** Peak camera pull-back, blocks — player-type cameras only. */
    private static final double MAX_PULL = 0.9;

    /** Horizontal distance from the camera to the follower spot, blocks. */
    private static final double FOLLOWER_DISTANCE = 1.5;

    /** Degrees kept inside the widest half field of view so the follower never sits on the view edge. */
    private static final double FOLLOWER_EDGE_INSET = 6.0;

    /** Degrees of slack on the NORMAL half field of view's safety bound. */
    private static final double FOLLOWER_NORMAL_MARGIN = 1.0;

    /**
     * Ticks after a dolly starts during which another non-cue dolly only
     * updates its length and strength instead of restarting it.
     */
    private static final double JOIN_TICKS = 10.0;

    private static boolean dolly;
    private static double dollyStart;
    private static int dollyTicks = DEFAULT_DOLLY_TICKS;
    private static float dollyStrength = 1f;
    /**
     * Roll and follower side; always 1 or -1.
     */
    private static int side = 1;
    /** True while a follower reveal is running and may constrain the pull-back. */
    private static boolean withFollower;

    private static double pullBack; // blocks; live pull-back this frame, 0 if none

    /** The house-light fade (0 dark, 1 full). */
    private static final FlashLimiter.Fade HOUSE_LIGHTS = new FlashLimiter.Fade(1f);

    /** Flipped if the camera-position setPosition ever throws; FOV-only thereafter. */
    private static boolean positionUnavailable;

    static void onCamera(CameraEffectPayload payload) {
        switch (payload.kind()) {
            case DOLLY_ZOOM -> startDolly(payload.durationTicks(), payload.strength(), false);
            case HELD_BREATH -> HeldBreathMute.start(HeldBreathMute.Mode.HELD_BREATH, payload.durationTicks());
            case SILENCE -> HeldBreathMute.start(HeldBreathMute.Mode.SILENCE, payload.durationTicks());
            case BLACKOUT_IN -> DreamTransitionLayer.blackoutIn(payload.durationTicks());
            case BLACKOUT_OUT -> DreamTransitionLayer.blackoutOut(payload.durationTicks());
            case SLEEP_FADE -> DreamTransitionLayer.sleepFade(payload.durationTicks());
            case OUT_OF_BODY -> VignetteLayer.outOfBody(payload.durationTicks());
            case HOUSE_LIGHTS -> {
                // Strength is clamped to 0..1. The duration is capped at 200 ticks and converted
                // at 50 ms a tick, so 40 ticks ramps over 2000 ms.
                float light = Mth.clamp(payload.strength(), 0f, 1f);
                if (payload.durationTicks() > 0) {
                    HOUSE_LIGHTS.ramp(light, Math.min(payload.durationTicks(), 200) * 50L);
                } else {
                    HOUSE_LIGHTS.cut(light);
                }
            }
            default -> { }
        }
    }

    static void onFollowerCue(Cue cue) {
        // Start a dolly if none is running; a running one keeps its timing and
        // strength and the follower constraint joins it.
        if (!dolly) {
            // Setting the fields below after startDolly matters: startDolly clears withFollower
            // and draws a random side.
            startDolly(cue.durationTicks(), 1f, true);
        }
        withFollower = true;
        side = 1;
    }

    /** Restores the house lights when the descent flag 8 is clear outside the Wings. */
    static void onDescent(DescentSyncPayload payload) {
        if (!payload.has(DescentSyncPayload.FLAG_FINALE_ACTIVE) && !AtmosphereFx.inWings()) {
            restoreHouseLights();
        }
    }

    private static void startDolly(int ticks, float strength, boolean fromCue) {
        double now = AtmosphereFx.ticks();
        // Length is clamped to 20..400 ticks, and a zero or negative length means 60. A strength
        // of zero or less means full strength, so a dolly can't be started silent.
        int length = ticks > 0 ? Mth.clamp(ticks, 20, 400) : DEFAULT_DOLLY_TICKS;
        float s = strength > 0f ? Mth.clamp(strength, 0f, 1f) : 1f;

        // A non-cue dolly arriving shortly after the running one started only
        // updates its length and strength instead of restarting the wind-up.
        if (dolly && !fromCue && now - dollyStart <= JOIN_TICKS) {
            dollyTicks = length;
            dollyStrength = s;
            return;
        }

        dolly = true;
        dollyStart = now;
        dollyTicks = length;
        dollyStrength = s;
        withFollower = false;
        Minecraft mc = Minecraft.getInstance();
        // Random roll side, drawn only when a dolly actually starts.
        side = mc.level != null && mc.level.random.nextBoolean() ? 1 : -1;
    }

    static void tick(Minecraft mc) {
        // The dolly ends once elapsed ticks exceed its length, or when the player is missing or
        // dead.
        if (dolly && (AtmosphereFx.ticks() - dollyStart > dollyTicks
                || mc.player == null || !mc.player.isAlive())) {
            endDolly();
        }

        // Recovery for dimmed house lights outside the Wings once the flag is clear.
        if (HOUSE_LIGHTS.target() < 1f && !AtmosphereFx.inWings() && !ClientState.has(DescentSyncPayload.FLAG_FINALE_ACTIVE)) {
            restoreHouseLights();
        }
    }

    /** Ends the dolly: flags and pull-back cleared. */
    private static void endDolly() {
        dolly = false;
        withFollower = false;
        pullBack = 0.0;
    }

    /** Ramps the house lights back to full over 2000 ms if they are dimmed. */
    private static void restoreHouseLights() {
        if (HOUSE_LIGHTS.target() < 1f) {
            HOUSE_LIGHTS.ramp(1f, 2000L);
        }
    }

    static void reset() {
        endDolly();
        HOUSE_LIGHTS.set(1f);
    }

    /** The interpolated house-light level (0 dark, 1 full). */
    public static float houseLights() {
        return HOUSE_LIGHTS.get();
    }

    /** Whether the dolly is running. */
    public static boolean dollyActive() {
        return dolly;
    }

    /**
     * This frame's dolly amount: the envelope at the current progress times
     * the dolly strength, so renderers ease with the same curve as the camera.
     */
    public static float dollyAmount() {
        if (!dolly) {
            return 0f;
        }
        return envelope(progress()) * dollyStrength;
    }

    /** The side the follower appears on (1 or -1). */
    public static int followerSide() {
        return side;
    }

    /** This frame's live pull-back in blocks (0 if none). */
    public static double pullBack() {
        return pullBack;
    }

    /** Whether the dolly envelope has passed the follower's visibility floor. */
    public static boolean followerVisible() {
        // The 0.45 floor is on the unscaled envelope, and a user scale of 0 hides the follower
        // entirely.
        return dolly && userScale() > 0f && envelope(progress()) >= 0.45f;
    }

    /**
     * Where the follower stands in world space: at {@link #FOLLOWER_DISTANCE}
     * from the pulled-back camera, off to {@link #side} at an angle that stays
     * on screen at both the normal and the widest dolly field of view.
     */
    public static Vec3 followerSpot(float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null) {
            return Vec3.ZERO;
        }
        double baseFov = mc.options.fov().get();
        double aspect = aspect(mc);

        // The angle must be legal at the widest and the narrowest field of view.
        double halfNormal = halfHorizontal(baseFov, aspect);
        double halfWide = halfHorizontal(baseFov + peakFovDelta(), aspect);
        // Takes the larger of the two limits. At FOV 70 and 16:9, halfNormal is 51.2° and halfWide
        // minus the inset is 60.65°, so alpha is 60.65°.
        double alpha = Math.max(halfNormal, halfWide - Math.toRadians(FOLLOWER_EDGE_INSET));

        // p is the current pull-back; f is the distance from the player at which
        // the spot sits FOLLOWER_DISTANCE from the pulled-back camera.
        double p = Math.max(0.0, pullBack);
        double c = Math.cos(alpha);
        // This solves f² − 2·p·cos α·f + p² = D², with D the follower distance. The spot then lies
        // at angle alpha and distance f from the camera pulled p behind the player, and D from the
        // player. With p 0.5 and alpha 60°, f is 1.686; with p 0, f is 1.5. The radicand equals D²
        // − p²·sin²α and is floored at 0.
        double radicand = p * p * c * c - p * p + FOLLOWER_DISTANCE * FOLLOWER_DISTANCE;
        double f = p * c + Math.sqrt(Math.max(0.0, radicand));

        // The spot's distance ahead of the player along the view; the camera sits p behind the
        // player.
        double forward = f * c - p;
        double rightOffset = f * Math.sin(alpha) * side;

        float yaw = player.getViewYRot(partialTick) * Mth.DEG_TO_RAD;
        double fx = -Math.sin(yaw);
        double fz = Math.cos(yaw);
        // Horizontal basis perpendicular to the forward direction.
        double rx = -fz;
        double rz = fx;

        double x = Mth.lerp(partialTick, player.xo, player.getX()) + fx * forward + rx * rightOffset;
        // Height stays at the player's feet; only the horizontal position is offset.
        double y = Mth.lerp(partialTick, player.yo, player.getY());
        double z = Mth.lerp(partialTick, player.zo, player.getZ()) + fz * forward + rz * rightOffset;
        return new Vec3(x, y, z);
    }

    @SubscribeEvent
    public static void onComputeFov(ViewportEvent.ComputeFov event) {
        // Only the configured-FOV pass is widened; other FOV computations are left alone.
        if (!dolly || !event.usedConfiguredFov()) {
            return;
        }
        float amount = dollyAmount() * userScale();
        if (amount <= 0f) {
            // Zeroed here so followerSpot never reads a stale pull-back.
            pullBack = 0.0;
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        boolean reduced = ClientConfig.accessibilityReducedMotion();

        double normalFov = event.getFOV();
        // At FOV 70 and amount 0.5 this gives 87.5, or 72.5 with reduced motion. It is always kept
        // within 10..150.
        double wideFov = Mth.clamp(
                normalFov + (reduced ? MAX_FOV_REDUCED : MAX_FOV) * amount,
                10.0, 150.0);
        event.setFOV(wideFov);

        Camera camera = event.getCamera();
        Entity entity = camera.getEntity();
        // The pull-back applies only to the own player's first-person camera, while not sleeping.
        // Every other case widens the FOV only.
        if (camera.isDetached() || entity != mc.player || mc.player.isSleeping() || mc.level == null) {
            pullBack = 0.0;
            return;
        }

        // Reduced motion scales the pull by 5/35, so the peak drops from 0.9 to about 0.13 blocks.
        double motionScale = reduced ? MAX_FOV_REDUCED / MAX_FOV : 1.0;
        double wanted = MAX_PULL * amount * motionScale;
        if (withFollower) {
            // Keep the follower spot inside the view.
            wanted = Math.min(wanted, followerSafePull(normalFov, wideFov, aspect(mc)));
        }
        // Never pull the camera into a wall.
        double allowed = wanted > 0.01 ? clip(mc.level, camera, wanted, entity) : 0.0;
        // The camera is moved only after clipping. A pull under 0.01 blocks, or a failed move,
        // records 0.
        if (allowed < 0.01 || !moveCamera(camera, allowed)) {
            pullBack = 0.0;
            return;
        }
        pullBack = allowed;
    }

    @SubscribeEvent
    public static void onComputeAngles(ViewportEvent.ComputeCameraAngles event) {
        // A small roll toward the dolly's side, normal motion only.
        if (!dolly || ClientConfig.accessibilityReducedMotion()) {
            return;
        }
        float amount = dollyAmount() * userScale();
        if (amount <= 0f) {
            return;
        }
        event.setRoll(event.getRoll() + MAX_ROLL * amount * side);
    }

    private static float userScale() {
        return (float) Mth.clamp(ClientConfig.visualCameraEffectStrength(), 0.0, 1.0);
    }

    /** Dolly progress within its window, clamped to [0, 1]. */
    private static float progress() {
        // Reads the interpolated clock so the envelope is smooth between ticks. The divisor is at
        // least 1.
        double t = (AtmosphereFx.now() - dollyStart) / Math.max(1, dollyTicks);
        return (float) Mth.clamp(t, 0.0, 1.0);
    }

    /**
     * Asymmetric trapezoid on [0, 1]: smoothstep wind-up over the first 50%,
     * a 50–70% hold at peak, then a smoothstep relax over the final 30%.
     */
    private static float envelope(float t) {
        // For a 60-tick dolly this peaks at tick 30, holds until tick 42 and returns to 0 at tick
        // 60. At t 0.25 or 0.85 it is 0.5.
        if (t <= 0f || t >= 1f) {
            return 0f;
        }
        if (t < 0.5f) {
            return smooth(t / 0.5f);
        }
        if (t <= 0.7f) {
            return 1f;
        }
        return smooth((1f - t) / 0.3f);
    }

    /** Smoothstep of {@code t} clamped to [0, 1]. */
    private static float smooth(float t) {
        float c = Mth.clamp(t, 0f, 1f);
        return c * c * (3f - 2f * c);
    }

    /** Increase of vertical FOV at the dolly's peak, degrees. */
    private static float peakFovDelta() {
        float strength = dollyStrength * userScale();
        return (ClientConfig.accessibilityReducedMotion() ? MAX_FOV_REDUCED : MAX_FOV) * strength;
    }

    /** The window's aspect ratio, 16:9 if the height is not positive. */
    private static double aspect(Minecraft mc) {
        int height = mc.getWindow().getHeight();
        // With no usable height the ratio falls back to 16:9 instead of dividing by zero.
        return height <= 0 ? 16.0 / 9.0 : (double) mc.getWindow().getWidth() / height;
    }

    /** Half the HORIZONTAL field in radians for a vertical fov (degrees) and aspect: {@code tan(halfH) = tan(halfV) · aspect}. */
    private static double halfHorizontal(double verticalFovDegrees, double aspect) {
        // Clamping to 1..170 keeps the tangent finite.
        double half = Math.toRadians(Mth.clamp(verticalFovDegrees, 1.0, 170.0) / 2.0);
        return Math.atan(Math.tan(half) * aspect);
    }

    /**
     * The largest pull-back that keeps the follower spot outside the normal
     * half field of view (plus a margin) while it stays inside the wide one;
     * 0 if no such pull-back exists.
     */
    private static double followerSafePull(double normalFov, double wideFov, double aspect) {
        // Here alpha is the inset of the current (eased) wide FOV, not the peak one.
        double alpha = halfHorizontal(wideFov, aspect) - Math.toRadians(FOLLOWER_EDGE_INSET);
        double beta = halfHorizontal(normalFov, aspect) + Math.toRadians(FOLLOWER_NORMAL_MARGIN);
        // With beta at or past 90° its tangent cannot bound the angle, so no pull is allowed.
        if (alpha <= beta || beta >= Math.PI / 2.0) {
            return 0;
        }
        // From the camera pulled p back, a spot D from the player at angle alpha is seen at
        // atan(D·sin α / (D·cos α + p)). Keeping that at or above beta gives p ≤ D·sin α / tan β −
        // D·cos α. At FOV 70 and 16:9, with alpha 60.65° and beta 52.2°, the cap is about 0.28
        // blocks.
        double cap = FOLLOWER_DISTANCE * Math.sin(alpha) / Math.tan(beta) - FOLLOWER_DISTANCE * Math.cos(alpha);
        return Math.max(0, cap);
    }

    /**
     * The farthest the eye may retreat against the view direction before
     * hitting geometry, traced from the eight corners of a small box around
     * the camera with a 0.2-block margin.
     */
    private static double clip(Level level, Camera camera, double distance, Entity entity) {
        Vector3f look = camera.getLookVector();
        Vec3 origin = camera.getPosition();
        // Each trace runs 0.2 past the requested distance, and 0.2 is taken off any hit, so the
        // camera keeps that gap from the block.
        double reach = distance + 0.2;
        double allowed = distance;
        for (int i = 0; i < 8; i++) {
            // Bits 0, 1 and 2 of i pick −0.1 or +0.1 per axis. For example, i = 5 gives (+0.1,
            // −0.1, +0.1).
            double ox = ((i & 1) * 2 - 1) * 0.1;
            double oy = (((i >> 1) & 1) * 2 - 1) * 0.1;
            double oz = (((i >> 2) & 1) * 2 - 1) * 0.1;
            Vec3 from = origin.add(ox, oy, oz);
            Vec3 to = from.add(-look.x() * reach, -look.y() * reach, -look.z() * reach);
            BlockHitResult hit = level.clip(new ClipContext(
                    from, to,
                    ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, entity));
            if (hit.getType() != HitResult.Type.MISS) {
                double d = hit.getLocation().distanceTo(from) - 0.2;
                allowed = Math.min(allowed, Math.max(0.0, d));
            }
        }
        return allowed;
    }

    /**
     * Moves the camera {@code back} blocks against its look direction. Returns
     * whether it moved; on the first failure the pull-back is disabled for the
     * session and logged once.
     */
    private static boolean moveCamera(Camera camera, double back) {
        if (positionUnavailable) {
            return false;
        }
        Vector3f look = camera.getLookVector();
        Vec3 pos = camera.getPosition().subtract(look.x() * back, look.y() * back, look.z() * back);
        try {
            camera.setPosition(pos);
            return true;
        } catch (RuntimeException e) {
            // Never cleared, not even by reset, so it lasts the rest of the session and the
            // warning logs once.
            positionUnavailable = true;
            MiraLia.LOGGER.warn(
                    "[SFO] camera pull-back unavailable; the dolly zoom uses the field of view only", e);
            return false;
        }
    }
}
