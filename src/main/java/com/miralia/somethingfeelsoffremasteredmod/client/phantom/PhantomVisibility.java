package com.miralia.somethingfeelsoffremasteredmod.client.phantom;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.Util;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Vector3f;

/**
 * Whether a point of the world is visible on the player's screen.
 *
 * <p>Everything here measures against the main camera: fov, direction, and position.
 */
@EventBusSubscriber(modid = "miralia", value = Dist.CLIENT)
public final class PhantomVisibility {

    /** Inside this angle from the crosshair counts as looking right at it. */
    public static final double LOOK_AT_DEGREES = 12.0;

    /** Angle from the crosshair outside which phantoms may appear. */
    public static final double APPEAR_OUTSIDE_DEGREES = 35.0;

    /**
     * Both readings stay at 70 until the first ComputeFov event that used the configured fov.
     */
    private static double baseFov = 70.0;
    private static double finalFov = 70.0;
    private static long lastFovFrameMillis;

    private PhantomVisibility() {}

    /**
     * Captures the field of view before other handlers change it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onFovFirst(ViewportEvent.ComputeFov event) {
        if (event.usedConfiguredFov()) {
            baseFov = event.getFOV();
        }
    }

    /**
     * Records the field of view after every other handler has changed it, and when that was.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onFovLast(ViewportEvent.ComputeFov event) {
        if (event.usedConfiguredFov()) {
            finalFov = event.getFOV();
            // Timestamp for the staleness check in fovWidening.
            lastFovFrameMillis = Util.getMillis();
        }
    }

    /** The vertical fov after all changes, other FOV mods included. */
    public static double verticalFov() {
        return finalFov;
    }

    /** How far other handlers widened the fov beyond its starting value. */
    public static double fovWidening() {
        // A reading older than half a second counts as no widening.
        if (Util.getMillis() - lastFovFrameMillis > 500) {
            return 0.0;
        }
        // Never negative: an fov narrowed by other handlers counts as no widening.
        return Math.max(0.0, finalFov - baseFov);
    }

    /**
     * The horizontal half fov implied by a vertical one and the viewport's aspect ratio.
     */
    public static double horizontalHalfFov(double verticalFov) {
        Window window = Minecraft.getInstance().getWindow();
        // A window height of zero falls back to a 16:9 aspect instead of dividing by zero.
        double aspect = window.getHeight() <= 0 ? (16.0 / 9.0) : (double) window.getWidth() / window.getHeight();
        // Clamped so tan stays finite. For example, a vertical fov of 70 at 16:9 gives atan(tan
        // 35° × 1.778), about 51.2° of horizontal half fov.
        double half = Math.toRadians(Mth.clamp(verticalFov, 1.0, 170.0) / 2.0);
        return Math.toDegrees(Math.atan(Math.tan(half) * aspect));
    }

    /** Horizontal half fov before other handlers changed it. */
    public static double normalHalfFov() {
        return horizontalHalfFov(baseFov);
    }

    public static double currentHalfFov() {
        return horizontalHalfFov(finalFov);
    }

    // ------------------------------------------------------------------------------------------
    //
    // The viewer
    //
    // ------------------------------------------------------------------------------------------

    /** The main camera's position. */
    public static Vec3 eye() {
        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        return camera.getPosition();
    }

    /** The main camera's forward vector. */
    public static Vec3 look() {
        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        Vector3f v = camera.getLookVector();
        return new Vec3(v.x(), v.y(), v.z());
    }

    /** Degrees between the crosshair and a point, measured from the eye. */
    public static double angleTo(Vec3 point) {
        Vec3 to = point.subtract(eye());
        double length = to.length();
        // A point at the eye has no direction, so it counts as dead centre.
        if (length < 1.0e-4) {
            return 0.0;
        }
        // Clamped because rounding can push the dot product just past ±1, where acos returns NaN.
        double dot = Mth.clamp(to.scale(1.0 / length).dot(look()), -1.0, 1.0);
        return Math.toDegrees(Math.acos(dot));
    }

    /**
     * Whether nothing blocks the line between the eye and a point.
     *
     * <p>Clips against visual block shapes, ignoring fluids. A hit within half a block of the point
     * counts as reaching it.
     */
    public static boolean lineOfSight(Level level, Vec3 point, Entity viewer) {
        Vec3 from = eye();
        // Within 0.1 blocks of the eye there is nothing to clip, so the point counts as visible.
        if (from.distanceToSqr(point) < 1.0e-2) {
            return true;
        }
        BlockHitResult hit = level.clip(new ClipContext(
                from, point, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, viewer));
        return hit.getType() == HitResult.Type.MISS || hit.getLocation().distanceToSqr(point) < 0.25;
    }

    /** Looking right at a point means inside the crosshair cone and not behind a wall. */
    public static boolean lookedAt(Level level, Vec3 point, Entity viewer) {
        return angleTo(point) < LOOK_AT_DEGREES && lineOfSight(level, point, viewer);
    }

    /** In view means on screen with a small margin and not behind a wall. */
    public static boolean inView(Level level, Vec3 point, Entity viewer) {
        return onScreen(point, finalFov, 4.0) && lineOfSight(level, point, viewer);
    }

    /**
     * Whether a point falls inside a symmetric view frustum.
     *
     * <p>Taken in camera space with the camera's own basis vectors.
     */
    public static boolean onScreen(Vec3 point, double verticalFov, double marginDegrees) {
        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        Vec3 to = point.subtract(camera.getPosition());
        Vector3f f = camera.getLookVector();
        Vector3f u = camera.getUpVector();
        Vector3f l = camera.getLeftVector();
        double forward = to.x * f.x() + to.y * f.y() + to.z * f.z();
        // Points behind the camera, or within 0.05 blocks of its plane, are off screen; this also
        // keeps the angles below from blowing up.
        if (forward <= 0.05) {
            return false;
        }
        double left = to.x * l.x() + to.y * l.y() + to.z * l.z();
        double up = to.x * u.x() + to.y * u.y() + to.z * u.z();

        // Using abs makes the frustum symmetric: each axis becomes an angle off the look
        // direction, checked against its half fov plus the margin.
        double horizontal = Math.toDegrees(Math.atan2(Math.abs(left), forward));
        double vertical = Math.toDegrees(Math.atan2(Math.abs(up), forward));
        return horizontal < horizontalHalfFov(verticalFov) + marginDegrees
                && vertical < verticalFov / 2.0 + marginDegrees;
    }
}
