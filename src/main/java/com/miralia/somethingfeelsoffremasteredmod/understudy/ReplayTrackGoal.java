package com.miralia.somethingfeelsoffremasteredmod.understudy;

import java.util.EnumSet;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The Understudy follows a recorded rehearsal path.
 *
 * <p>This goal treats recorded points as stage marks, not raw frames. It glides between them and
 * recognizes runs of tiny movement as pauses. If the next position contains a closed door, it either
 * reports the door as opened and walks on, or bumps into it, holds, and then skips past it. If the
 * way ahead is blocked by blocks, it holds and then skips to the first point ahead that is free,
 * ending the replay if there is none.</p>
 *
 * <p>The cursor only moves forward through the recording.</p>
 */
public class ReplayTrackGoal extends Goal {

    /** Track points advanced per tick at default speed. */
    public static final double POINTS_PER_TICK = 0.1;

    /** A run this long still in the track becomes a tagged pause. */
    public static final int PAUSE_POINTS = 3;

    /** Square movement threshold; below this, two samples are the same stage mark. */
    public static final double STILL_SQR = 0.25 * 0.25;

    /** How long to lean on a closed door before skipping past it. */
    public static final int DOOR_BUMP_TICKS = 40;

    /** How long to hold on first meeting an obstacle before skipping ahead. */
    public static final int OBSTACLE_TICKS = 50;

    /** How long to hold before retrying while still blocked or while a skip is refused. */
    public static final int SKIP_RETRY_TICKS = 10;

    private final UnderstudyEntity entity;
    private final List<Vec3> points;
    private final List<float[]> rotations;
    private final boolean[] still;
    private final Listener listener;
    private final boolean bumpsIntoDoors;
    private double cursor;

    private double speed = POINTS_PER_TICK;

    private int holdTicks;
    private boolean holdKeepsRotation;
    private boolean finished;
    private int stillRun;
    @Nullable
    private BlockPos lastDoor;

    @Nullable
    private BlockPos lastObstacle;
    private double skipTo = -1;
    private boolean endAfterHold;

    public interface Listener {
        default void onPauseLeft(Vec3 position) {
        }

        default void onDoorBump(BlockPos doorLower) {
        }

        default void onDoorOpen(BlockPos doorLower) {
        }

        default void onFinished(Vec3 endPosition) {
        }

        /**
         * Asked before a pending skip is applied.
         *
         * <p>{@code from} is where the understudy stands now; {@code to} is where the skip would put it. Returning false keeps it waiting. The default allows every skip.</p>
         */
        default boolean maySkip(Vec3 from, Vec3 to) {
            return true;
        }
    }

    public ReplayTrackGoal(UnderstudyEntity entity, List<Vec3> points, List<float[]> rotations, boolean bumpsIntoDoors, @Nullable Listener listener) {
        this.entity = entity;
        // The lists are copied so that indices into points, rotations and still stay aligned for
        // the life of the goal.
        this.points = List.copyOf(points);
        this.rotations = List.copyOf(rotations);
        this.bumpsIntoDoors = bumpsIntoDoors;
        this.listener = listener != null ? listener : new Listener() {};
        this.still = new boolean[this.points.size()];
        for (int i = 0; i + 1 < this.points.size(); i++) {
            Vec3 a = this.points.get(i);
            Vec3 b = this.points.get(i + 1);
            double dx = b.x - a.x;
            double dy = b.y - a.y;
            double dz = b.z - a.z;
            // still[i] compares point i with point i+1. A step shorter than 0.25 blocks counts as
            // standing still.
            still[i] = dx * dx + dy * dy + dz * dz < STILL_SQR;
        }
        if (!this.points.isEmpty()) still[this.points.size() - 1] = true; // final mark ends rehearsal
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
    }

    /**
     * Sets the replay pace relative to the default.
     *
     * @param factor 0.25..3.0, multiplied against {@link #POINTS_PER_TICK}
     */
    public ReplayTrackGoal speed(double factor) {
        // The factor is clamped, so the pace ranges from 0.025 to 0.3 points per tick. A factor of
        // 5 gives 0.3.
        this.speed = POINTS_PER_TICK * Math.max(0.25, Math.min(3.0, factor));
        return this;
    }

    /**
     * Wait at the current scene position.
     *
     * @param keepRotation true to leave the current rotation untouched;
     *                     false to keep applying the recorded rotation
     */
    public void hold(int ticks, boolean keepRotation) {
        // A new hold never shortens a longer hold already running. The rotation choice from the
        // latest call wins.
        holdTicks = Math.max(this.holdTicks, ticks);
        holdKeepsRotation = keepRotation;
    }

    /**
     * Stop waiting now and move again.
     *
     * Any pending obstacle/door skip is applied before continuing.
     */
    public void release() {
        holdTicks = 0;
        // A pending end or skip is applied at once instead of waiting for a later tick.
        applySkip();
    }

    public boolean holding() {
        return holdTicks > 0;
    }

    public boolean finished() {
        return finished;
    }

    /**
     * End the choreography from outside the goal, without notifying the listener.
     */
    public void finish() {
        finished = true;
    }

    /** The recorded point at or just behind the cursor. */
    public Vec3 currentPoint() {
        if (points.isEmpty()) return entity.position();
        // The cursor is truncated, so 4.9 still reports point 4.
        return points.get(Math.min(points.size() - 1, (int) cursor));
    }

    @Override
    public boolean canUse() {
        // Interpolation needs two points. With fewer, the goal never starts.
        return !finished && points.size() >= 2;
    }

    @Override
    public boolean canContinueToUse() {
        return !finished;
    }

    @Override
    public boolean isInterruptable() {
        return false; // nothing else is allowed on stage while a bit is performing
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void start() {
        entity.noPhysics = true; // walking through the scenery
        entity.setNoGravity(true);
        entity.setReplayPitch(true);
        entity.getNavigation().stop(); // the replay positions the entity itself
        place(0, true);
    }

    @Override
    public void stop() {
        entity.noPhysics = false;
        entity.setNoGravity(false);
        entity.setReplayPitch(false);
    }

    @Override
    public void tick() {
        entity.setDeltaMovement(Vec3.ZERO); // gravity is off, but keep dead still on stage

        if (holdTicks > 0) {
            holdTicks--;
            // The cursor does not move during a hold. The entity is re-placed each tick, so
            // outside pushes do not move it.
            place(cursor, !holdKeepsRotation);
            // A pending skip takes effect on the same tick the hold runs out.
            if (holdTicks == 0) applySkip();
            return;
        }

        int before = (int) cursor;
        double next = cursor + speed;
        int last = points.size() - 1;
        // next is clamped to the last index, so the cursor never runs past the recording.
        if (next >= last) next = last;

        Vec3 ahead = interpolate(next);
        BlockPos door = closedDoorAt(ahead);
        // lastDoor stops the same door from being reported again on the following ticks.
        if (door != null && !door.equals(lastDoor)) {
            lastDoor = door;
            if (bumpsIntoDoors) {
                listener.onDoorBump(door);
                // The skip target is fixed now. It is applied only after DOOR_BUMP_TICKS, through
                // applySkip.
                skipTo = skipPast(door, next);
                holdTicks = DOOR_BUMP_TICKS;
                holdKeepsRotation = false;
                // The cursor stays put, so the understudy stands against the door rather than
                // inside it.
                place(cursor, true);
                return;
            }
            listener.onDoorOpen(door);
        } else if (door == null && blockedAt(ahead)) {
            // The route says "through here", but blocks are now in the way.
            BlockPos obstacle = BlockPos.containing(ahead.x, ahead.y + 1.0, ahead.z);
            // The first time at this block, or when no skip or end is pending, hold OBSTACLE_TICKS
            // and plan a skip. The same block again with a skip pending only waits briefly.
            if (!obstacle.equals(lastObstacle) || (skipTo < 0 && !endAfterHold)) {
                lastObstacle = obstacle;
                // New obstacle: hold, then skip to the first clear point ahead.
                int clear = skipClear(next);
                if (clear < 0) {
                    // endAfterHold is checked before skipTo, so ending wins if both are set.
                    endAfterHold = true; // nothing clear ahead: end after the hold
                } else {
                    skipTo = clear;
                }
                holdTicks = OBSTACLE_TICKS;
                holdKeepsRotation = false;
                place(cursor, true);
                return;
            }
            // Same obstacle still in the way: retry after a short hold.
            holdTicks = SKIP_RETRY_TICKS;
            place(cursor, true);
            return;
        }

        cursor = next;

        int after = (int) cursor;
        // This walks every whole index crossed this tick. At the default pace, that is about one
        // index every ten ticks.
        for (int i = before; i < after && i < still.length; i++) {
            if (still[i]) {
                stillRun++;
            } else {
                // The pause is reported at the first moving point after at least PAUSE_POINTS
                // still points.
                if (stillRun >= PAUSE_POINTS) listener.onPauseLeft(points.get(i));
                stillRun = 0;
            }
        }

        place(cursor, true);

        if (cursor >= last) {
            // A pause at the very end is reported too, counting the final point.
            if (stillRun + 1 >= PAUSE_POINTS) listener.onPauseLeft(points.get(last));
            finished = true;
            listener.onFinished(points.get(last));
        }
    }

    /**
     * Applies a pending end or skip once a hold is over.
     *
     * If the listener refuses the skip, the goal holds again for {@link #SKIP_RETRY_TICKS} and retries.
     */
    private void applySkip() {
        if (endAfterHold) {
            endAfterHold = false;
            finished = true;
            listener.onFinished(interpolate(cursor));
            return;
        }
        if (skipTo >= 0) {
            // A refused skip keeps skipTo. The goal holds SKIP_RETRY_TICKS and then asks again
            // through the hold path.
            if (!listener.maySkip(interpolate(cursor), interpolate(skipTo))) {
                holdTicks = SKIP_RETRY_TICKS;
                return;
            }
            cursor = skipTo;
            skipTo = -1;
            // The still count restarts, so a run before the jump cannot join a run after it.
            stillRun = 0; // a jump is not a pause worth remembering
            place(cursor, true);
        }
    }

    /**
     * Whether a body-sized box standing at these feet collides with blocks.
     */
    private boolean blockedAt(Vec3 feet) {
        BlockPos probe = BlockPos.containing(feet.x, feet.y + 1.0, feet.z);
        // An unloaded cell never blocks, so replay near the edge of loaded chunks keeps moving.
        if (!entity.level().isLoaded(probe)) return false; // unloaded space counts as clear
        // The box is 0.4 wide and spans 0.6 to 1.7 above the feet. Low blocks under the feet
        // therefore do not block.
        AABB body = new AABB(feet.x - 0.2, feet.y + 0.6, feet.z - 0.2, feet.x + 0.2, feet.y + 1.7, feet.z + 0.2);
        return !entity.level().noBlockCollision(entity, body);
    }

    /**
     * Index of the first point from {@code from} onward that is neither blocked nor in a closed door, or -1 if none.
     */
    private int skipClear(double from) {
        int last = points.size() - 1;
        // Rounding up skips the point at or behind the cursor. A from of 12.3 starts at 13, and
        // 12.0 starts at 12.
        for (int i = (int) Math.ceil(from); i <= last; i++) {
            Vec3 p = points.get(i);
            if (!blockedAt(p) && closedDoorAt(p) == null) return i;
        }
        return -1;
    }

    private void place(double at, boolean rotate) {
        Vec3 p = interpolate(at);
        entity.setPos(p.x, p.y, p.z);
        if (rotate) {
            // Indices are clamped to the rotation list, so the last rotation holds at the end.
            int i = Math.min(rotations.size() - 1, (int) at);
            int j = Math.min(rotations.size() - 1, i + 1);
            double t = at - i;
            float[] a = rotations.get(i);
            float[] b = rotations.get(j);
            // Wrap the yaw difference so that 359 deg to 1 deg turns through 0
            // instead of spinning all the way around.
            float yaw = a[0] + (float) (Mth.wrapDegrees(b[0] - a[0]) * t);
            float pitch = (float) Mth.lerp(t, a[1], b[1]);
            entity.setYRot(yaw);
            entity.setYBodyRot(yaw);
            entity.setYHeadRot(yaw);
            // Replayed pitch is limited to ±60 degrees.
            entity.setXRot(Mth.clamp(pitch, -60.0F, 60.0F));
        }
    }

    private Vec3 interpolate(double at) {
        int last = points.size() - 1;
        // Clamping the index and t makes out-of-range cursors resolve to the first or last point.
        int i = Mth.clamp((int) Math.floor(at), 0, last);
        int j = Math.min(last, i + 1);
        double t = Mth.clamp(at - i, 0.0, 1.0);
        Vec3 a = points.get(i);
        Vec3 b = points.get(j);
        return new Vec3(Mth.lerp(t, a.x, b.x), Mth.lerp(t, a.y, b.y), Mth.lerp(t, a.z, b.z));
    }

    /**
     * Closed door that the position occupies, if any (keyed by lower half).
     *
     * <p>Checks both the foot cell and the cell above it.</p>
     */
    @Nullable
    private BlockPos closedDoorAt(Vec3 feet) {
        // Adding 0.2 lifts the probe, so feet recorded just below a block boundary still test the
        // cell they stand in.
        BlockPos pos = BlockPos.containing(feet.x, feet.y + 0.2, feet.z);
        for (BlockPos p : new BlockPos[]{pos, pos.above()}) {
            if (!entity.level().isLoaded(p)) continue;
            BlockState state = entity.level().getBlockState(p);
            if (state.getBlock() instanceof DoorBlock && !state.getValue(DoorBlock.OPEN)) {
                // Upper halves are mapped down, so both halves of one door give the same key and
                // lastDoor matches either.
                return state.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER ? p.below() : p;
            }
        }
        return null;
    }

    /**
     * Index to resume at once a closed door has been bumped.
     *
     * <p>The first recorded point from {@code from} onward whose foot cell is outside the door and
     * which lies more than 1.2 blocks from the door's bottom centre.</p>
     */
    private double skipPast(BlockPos door, double from) {
        Vec3 centre = Vec3.atBottomCenterOf(door);
        int last = points.size() - 1;
        for (int i = (int) Math.ceil(from); i <= last; i++) {
            Vec3 p = points.get(i);
            BlockPos feet = BlockPos.containing(p.x, p.y + 0.2, p.z);
            if (feet.equals(door) || feet.equals(door.above())) continue;
            // The check needs a 3D distance above 1.2 blocks (1.44 squared) from the door's bottom
            // centre.
            if (p.distanceToSqr(centre) > 1.2 * 1.2) return i;
        }
        // If no point clears the door, the skip lands on the final point, and the next tick
        // finishes the replay there.
        return last; // nothing recorded outside: jump to the end
    }
}
