package com.miralia.somethingfeelsoffremasteredmod.understudy;

import java.util.EnumSet;
import java.util.List;
import java.util.function.IntConsumer;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.phys.Vec3;

/**
 * Walks a list of stops: to each one, pause there facing the stop's yaw, then
 * on to the next. A stop that can't be reached after repeated repaths is either
 * teleported to (when allowed) or skipped.
 */
public class PerformRouteGoal extends Goal {

    /** One stop. {@code pauseTicks} is the wait on the stop. */
    public record Stop(Vec3 pos, int pauseTicks, float faceYaw) {
        public static Stop at(Vec3 pos, int pauseTicks) {
            return new Stop(pos, pauseTicks, Float.NaN);
        }
    }

    /**
     * Squared so it compares directly with horizontalSqr without a square root: 1.69 blocks
     * squared.
     */
    private static final double ARRIVE_SQR = 1.3 * 1.3;
    /** Relaxed reach once the navigator has finished its path. */
    private static final double DONE_ARRIVE_SQR = 1.6 * 1.6;
    private static final double ARRIVE_DY = 1.75;
    private static final int DONE_REPATH_TICKS = 10;
    /** Repath cadence. */
    private static final int REPATH_TICKS = 60;
    /** No progress for this long counts as stuck. */
    private static final int STUCK_TICKS = 100;

    private final UnderstudyEntity entity;
    private final List<Stop> stops;
    private final double speedModifier;
    @Nullable
    private final IntConsumer onArrive;
    @Nullable
    private final Runnable onDone;
    @Nullable
    private final Predicate<Vec3> teleportWhenUnseen;

    private int index;
    /** Ticks left on the current stop; negative until arrival. */
    private int pauseLeft = -1;
    private int repathIn;
    private int stuckTicks;
    private int attempts;
    private double bestDistSqr = Double.MAX_VALUE;
    /** While positive, the walking stops. */
    private int holdTicks;
    private boolean pathed;
    private boolean finished;

    public PerformRouteGoal(UnderstudyEntity entity, List<Stop> stops, double speedModifier,
                            @Nullable IntConsumer onArrive, @Nullable Runnable onDone,
                            @Nullable Predicate<Vec3> teleportWhenUnseen) {
        this.entity = entity;
        // Copied so later changes to the caller's list don't reach the goal. List.copyOf rejects
        // null stops.
        this.stops = List.copyOf(stops);
        this.speedModifier = speedModifier;
        this.onArrive = onArrive;
        this.onDone = onDone;
        this.teleportWhenUnseen = teleportWhenUnseen;
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    public boolean finished() { return finished; }

    /** Pauses walking until {@link #release()} or {@code ticks} elapse. */
    public void hold(int ticks) {
        // A shorter hold never cuts an existing one short.
        holdTicks = Math.max(holdTicks, ticks);
        entity.getNavigation().stop();
    }

    public boolean holding() { return holdTicks > 0; }

    /** Walk on at once. */
    public void release() {
        holdTicks = 0;
        repathIn = 0;
    }

    /** Ends the route without running {@code onDone}. */
    public void finish() {
        finished = true;
        entity.getNavigation().stop();
    }

    public int index() { return index; }

    @Override
    public boolean canUse() { return !finished && !stops.isEmpty(); }

    @Override public boolean canContinueToUse() { return !finished; }

    @Override public boolean isInterruptable() { return false; }

    @Override public boolean requiresUpdateEveryTick() { return true; }

    @Override
    public void start() {
        // Walking needs physics and gravity back on.
        entity.noPhysics = false;
        entity.setNoGravity(false);
        repathIn = 0;
        pathed = false;
    }

    @Override
    public void stop() {
        entity.getNavigation().stop();
    }

    @Override
    public void tick() {
        if (holdTicks > 0) {
            holdTicks--;
            if (holdTicks == 0) repathIn = 0;    // repath at once
            return;
        }
        // Covers the index running past the end, for example after the last stop was skipped.
        if (index >= stops.size()) {
            complete();
            return;
        }
        Stop stop = stops.get(index);

        // A stop with pauseTicks N moves on N + 1 ticks after arrival. For example, 20 moves on at
        // the 21st tick.
        if (pauseLeft >= 0) {
            if (!Float.isNaN(stop.faceYaw())) {
                entity.setYRot(stop.faceYaw());
                entity.setYBodyRot(stop.faceYaw());
                entity.setYHeadRot(stop.faceYaw());
            }
            if (--pauseLeft < 0) next();
            return;
        }

        PathNavigation nav = entity.getNavigation();
        Vec3 at = entity.position();
        Vec3 target = stop.pos();
        double dx = target.x - at.x;
        double dz = target.z - at.z;
        double horizontalSqr = dx * dx + dz * dz;
        // Arrival needs a vertical gap of at most 1.75. Horizontally it needs to be within 1.3, or
        // within 1.6 once the issued path is done.
        if (Math.abs(target.y - at.y) <= ARRIVE_DY
                && (horizontalSqr <= ARRIVE_SQR
                    || (pathed && nav.isDone() && horizontalSqr <= DONE_ARRIVE_SQR))) {
            arrive(stop);
            return;
        }

        double distSqr = at.distanceToSqr(target);
        // Progress must cut the squared distance by more than 0.25. Each 100-tick stall counts as
        // one attempt and forces a repath.
        if (distSqr < bestDistSqr - 0.25) {
            bestDistSqr = distSqr;
            stuckTicks = 0;
        } else if (++stuckTicks > STUCK_TICKS) {
            stuckTicks = 0;
            bestDistSqr = Double.MAX_VALUE;
            // The third stall ends the stop. It either teleports or skips.
            if (++attempts > 2) {
                // Navigation can't reach this stop: teleport to it when both
                // ends pass the unseen check, else skip it.
                if (teleportWhenUnseen != null && teleportWhenUnseen.test(target)
                        && teleportWhenUnseen.test(at)) {
                    nav.stop();
                    entity.moveTo(target.x, target.y, target.z,
                            entity.getYRot(), entity.getXRot());
                    arrive(stop);
                    return;
                }
                next();
                return;
            }
            repathIn = 0;             // repath now
        }
        // Repath on the cadence, or sooner once the navigator reports done.
        if (--repathIn <= 0 || (nav.isDone() && repathIn <= REPATH_TICKS - DONE_REPATH_TICKS)) {
            repathIn = REPATH_TICKS;
            // Accuracy 0 asks for a path ending at the target block itself.
            nav.moveTo(target.x, target.y, target.z, 0, speedModifier);
            pathed = true;
        }
    }

    private void arrive(Stop stop) {
        entity.getNavigation().stop();
        // A negative pause is treated as 0.
        pauseLeft = Math.max(0, stop.pauseTicks());
        if (!Float.isNaN(stop.faceYaw())) {
            // Wrapped into -180..180. For example, 270 becomes -90.
            float yaw = Mth.wrapDegrees(stop.faceYaw());
            entity.setYRot(yaw);
            entity.setYBodyRot(yaw);
            entity.setYHeadRot(yaw);
        }
        // Receives the index of the stop just reached, before next() advances it.
        if (onArrive != null) onArrive.accept(index);
    }

    private void next() {
        index++;
        pauseLeft = -1;
        attempts = 0;
        stuckTicks = 0;
        bestDistSqr = Double.MAX_VALUE;
        repathIn = 0;
        pathed = false;
        if (index >= stops.size()) complete();
    }

    private void complete() {
        // Guarded so onDone runs at most once. After finish() it never runs.
        if (finished) return;
        finished = true;
        entity.getNavigation().stop();
        if (onDone != null) onDone.run();
    }
}
