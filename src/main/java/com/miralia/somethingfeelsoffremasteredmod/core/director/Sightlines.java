package com.miralia.somethingfeelsoffremasteredmod.core.director;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side sight-line tests.
 *
 * <p>Raycasts are budgeted at {@link #RAYCASTS_PER_TICK} per server tick. When the budget
 * is spent, {@link #isUnobserved} answers {@code false} and {@link #canSee} answers
 * {@code true} — both the cautious answer.
 * <ul>
 *   <li>a player closer than a metre always observes the point;</li>
 *   <li>a player must be roughly looking in that direction (view cone) before any raycast;</li>
 *   <li>and the line of sight must be clear ({@link #clearLine}).</li>
 * </ul>
 */
public final class Sightlines {

    /** A player further than this can't see the point. */
    public static final double WATCH_RANGE = 96.0;
    /** Relaxed view cone half angle. */
    public static final double WATCH_HALF_ANGLE = 70.0;
    /** Strict view cone half angle. */
    public static final double CONE_HALF_ANGLE = 35.0;
    /** Per-server-tick raycast budget for the vision tests. */
    public static final int RAYCASTS_PER_TICK = 64;

    private Sightlines() {}

    /**
     * Static and keyed to the server tick, so every level draws from one pool of 64 raycasts per
     * tick.
     */
    private static long budgetTick = Long.MIN_VALUE;
    private static int raycastsThisTick;

    /** True if no nearby player could plausibly see {@code point} — either not looking
     *  that way or with an opaque block between. A denied raycast budget makes the safe
     *  answer {@code false}. */
    public static boolean isUnobserved(ServerLevel level, Vec3 point) {
        // Distances are compared squared to skip a square root; 96 blocks gives 9216.
        double range2 = WATCH_RANGE * WATCH_RANGE;
        for (ServerPlayer player : level.players()) {
            Vec3 eye = player.getEyePosition();
            double d2 = eye.distanceToSqr(point);
            if (d2 > range2) continue;            // too far away
            // Within one block of the eye the point counts as seen, with no cone check or raycast.
            if (d2 < 1.0) return false;           // right next to them
            if (!inViewCone(player, point, WATCH_HALF_ANGLE)) continue; // not roughly looking that way
            if (!takeRaycast(level)) return false; // budget spent → caller stands down
            if (clearLine(level, eye, point, player)) return false;     // in their line of sight
        }
        // Reached only when every player in range was out of the cone or had the line blocked.
        return true;
    }

    /** True if no nearby player could plausibly see this block position. */
    public static boolean isUnobserved(ServerLevel level, BlockPos pos) {
        return isUnobserved(level, Vec3.atCenterOf(pos));
    }

    /** True if no player could see the centre, top or bottom of the box. */
    public static boolean isUnobserved(ServerLevel level, AABB box) {
        Vec3 centre = box.getCenter();
        // Each point may cost a raycast per player; && stops at the first point found observed.
        return isUnobserved(level, centre)
                && isUnobserved(level, new Vec3(centre.x, box.maxY - 0.1, centre.z))
                && isUnobserved(level, new Vec3(centre.x, box.minY + 0.1, centre.z));
    }

    /** True if {@code player} is looking roughly at {@code point} and the line of sight is clear. */
    public static boolean canSee(ServerPlayer player, Vec3 point) {
        return canSee(player, point, WATCH_HALF_ANGLE, WATCH_RANGE);
    }

    /** @see #canSee(ServerPlayer, Vec3) */
    public static boolean canSee(ServerPlayer player, Vec3 point, double halfAngleDegrees, double range) {
        Vec3 eye = player.getEyePosition();
        if (eye.distanceToSqr(point) > range * range) return false;
        if (!inViewCone(player, point, halfAngleDegrees)) return false;
        ServerLevel level = player.serverLevel();
        if (!takeRaycast(level)) return true; // conservative when the budget is spent
        return clearLine(level, eye, point, player);
    }

    /** Angle in degrees between the player's look vector and {@code point}, measured from
     *  eye to point. 0° dead ahead → 180° directly behind. */
    public static double angleTo(ServerPlayer player, Vec3 point) {
        Vec3 look = player.getViewVector(1f);
        Vec3 to = point.subtract(player.getEyePosition());
        double len = to.length();
        // A point at the eye itself reads as dead ahead.
        if (len < 1e-6) return 0.0;
        double cos = look.dot(to) / len;
        // The look vector is unit length, so only 'to' is divided. Rounding can push cos slightly
        // past ±1, where acos returns NaN; the clamp keeps the angle within 0..180.
        return Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, cos))));
    }

    /** True if {@code point} lies within {@code halfAngleDegrees} of the player's gaze. */
    public static boolean inViewCone(ServerPlayer player, Vec3 point, double halfAngleDegrees) {
        return angleTo(player, point) <= halfAngleDegrees;
    }

    /** Server raycasts left this tick (floored at 0). */
    public static int raycastBudgetLeft(ServerLevel level) {
        refresh(level);
        return Math.max(0, RAYCASTS_PER_TICK - raycastsThisTick);
    }

    /** True if a clear sight-line exists from {@code from} to {@code to}. A hit at the
     *  destination block itself, or very near the destination, counts as clear. */
    public static boolean clearLine(ServerLevel level, Vec3 from, Vec3 to, ServerPlayer viewer) {
        BlockHitResult hit = level.clip(new ClipContext(from, to,
                ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, viewer));
        if (hit.getType() == HitResult.Type.MISS) return true;
        // 0.81 is 0.9 squared. A hit in the destination's own block or within 0.9 blocks of it is
        // the target itself, not an obstruction.
        return hit.getBlockPos().equals(BlockPos.containing(to)) || hit.getLocation().distanceToSqr(to) < 0.81;
    }

    private static boolean takeRaycast(ServerLevel level) {
        refresh(level);
        if (raycastsThisTick >= RAYCASTS_PER_TICK) return false; // denied → caller stands down
        raycastsThisTick++;
        return true;
    }

    private static void refresh(ServerLevel level) {
        // The tick count comes from the server, not the level, so the budget resets once per
        // server tick.
        long now = level.getServer().getTickCount();
        if (now != budgetTick) {
            budgetTick = now;
            raycastsThisTick = 0;
        }
    }
}
