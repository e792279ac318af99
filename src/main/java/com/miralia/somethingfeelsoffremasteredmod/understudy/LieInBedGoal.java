/*
 * Walks an entity to the foot block of a bed and pins it there in a lying pose. The static factory
 * turns whichever bed half it is given into the foot position, plus a yaw facing opposite the
 * bed's facing. Then start either lies down at once when already close or begins pathing. Until
 * laid, each tick runs walk, which watches progress and lies down on arrival, timeout or stall;
 * after that each tick re-places the entity. getUp and stop both set up, which makes canUse and
 * canContinueToUse false, so the goal runs once.
 */
package com.miralia.somethingfeelsoffremasteredmod.understudy;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.phys.Vec3;

/**
 * Walks the entity to the foot half of a bed and then lies it down there,
 * playing the "lie_down" action clip.
 */
public class LieInBedGoal extends Goal {

    private final UnderstudyEntity entity;
    private final BlockPos foot;
    /**
     * Degrees applied by place to body, head and view rotation alike.
     */
    private final float yaw;
    @Nullable
    private final Runnable onLaidDown;

    /** Close enough at start to lie down without walking. */
    static final double INSTANT_DIST = 1.25;
    /**
     * Horizontal distance in blocks from the foot block's centre at which walking ends and the
     * entity lies down.
     */
    private static final double ARRIVE_DIST = 0.4;
    /**
     * Within this horizontal distance the path is dropped and move control steers straight at the
     * centre.
     */
    private static final double FINAL_APPROACH = 1.75;
    /** Lie down wherever it is after this many ticks of walking. */
    static final int WALK_TIMEOUT = 200;
    /**
     * Consecutive ticks without at least 0.05 blocks of new closest approach before the entity
     * lies down where it stands.
     */
    private static final int STUCK_TICKS = 40;

    /**
     * Set only by layDown; up is set by getUp or stop and never cleared, so once up the goal
     * cannot start again.
     */
    private boolean laid;
    private boolean up;
    private int walkTicks;
    private int stuckTicks;
    /**
     * Closest horizontal distance reached so far; start resets it so an earlier run's record can't
     * count.
     */
    private double bestDist = Double.MAX_VALUE;

    private LieInBedGoal(UnderstudyEntity entity, BlockPos foot, float yaw, @Nullable Runnable onLaidDown) {
        this.entity = entity;
        this.foot = foot;
        this.yaw = yaw;
        this.onLaidDown = onLaidDown;
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
    }

    /** Goal targeting either half of a bed, or null if {@code anyHalf} isn't a bed. */
    @Nullable
    public static LieInBedGoal forBed(UnderstudyEntity entity, BlockPos anyHalf, @Nullable Runnable onLaidDown) {
        BlockState state = entity.level().getBlockState(anyHalf);
        if (!(state.getBlock() instanceof BedBlock)) return null;
        Direction facing = state.getValue(BedBlock.FACING);
        // A head half steps one block against the facing: facing north with the head at z=5 gives
        // the foot at z=6.
        BlockPos foot = state.getValue(BedBlock.PART) == BedPart.FOOT
                ? anyHalf
                : anyHalf.relative(facing.getOpposite());
        return new LieInBedGoal(entity, foot.immutable(), facing.getOpposite().toYRot(), onLaidDown);
    }

    public BlockPos foot() { return foot; }

    public boolean laid() { return laid; }

    /** Stand the figure back up, or stop its walk if it hasn't lain down yet. */
    public void getUp() {
        // A second call does nothing more than set up again, since both branches need up false.
        if (laid && !up) entity.stopAction("lie_down");
        else if (!laid && !up) entity.getNavigation().stop();
        up = true;
    }

    @Override
    public boolean canUse() { return !up; }

    @Override public boolean canContinueToUse() { return !up; }

    @Override public boolean isInterruptable() { return false; }

    @Override public boolean requiresUpdateEveryTick() { return true; }

    @Override
    public void start() {
        walkTicks = 0;
        stuckTicks = 0;
        bestDist = Double.MAX_VALUE;
        // Within 1.25 blocks horizontally and under 1.5 vertically it skips walking entirely.
        if (horizontalDistance() <= INSTANT_DIST && Math.abs(entity.getY() - foot.getY()) < 1.5) {
            layDown();
            return;
        }
        // Physics and gravity are switched on here because walking needs them.
        entity.noPhysics = false;
        entity.setNoGravity(false);
        walkTo();
    }

    @Override
    public void tick() {
        if (!laid) {
            walk();
            return;
        }
        // Zeroing velocity and re-placing every tick keeps the pose fixed against pushes.
        entity.setDeltaMovement(Vec3.ZERO);
        place();
    }

    private void walk() {
        walkTicks++;
        double dist = horizontalDistance();
        // Progress needs a 0.05 block gain: with best 3.00, a distance of 2.97 still counts as a
        // stuck tick.
        if (dist < bestDist - 0.05) {
            bestDist = dist;
            stuckTicks = 0;
        } else {
            stuckTicks++;
        }

        if (dist <= ARRIVE_DIST || walkTicks >= WALK_TIMEOUT || stuckTicks >= STUCK_TICKS) {
            layDown();
            return;
        }

        double cx = foot.getX() + 0.5;
        double cz = foot.getZ() + 0.5;
        if (dist <= FINAL_APPROACH) {
            // Close in: drop the path and steer straight at the block centre.
            entity.getNavigation().stop();
            entity.getMoveControl().setWantedPosition(cx, foot.getY(), cz, 1.0);
        } else if (entity.getNavigation().isDone() && walkTicks % 20 == 1) {
            walkTo();
        }
        entity.getLookControl().setLookAt(cx, foot.getY() + 0.5, cz);
    }

    private void walkTo() {
        entity.getNavigation().moveTo(foot.getX() + 0.5, foot.getY(), foot.getZ() + 0.5, 1.0);
    }

    private void layDown() {
        // The path stops before physics goes off, and laid is set before onLaidDown runs, so the
        // callback sees laid() true.
        entity.getNavigation().stop();
        // Hold the pose in place; physics and gravity come back in stop().
        entity.noPhysics = true;
        entity.setNoGravity(true);
        entity.setDeltaMovement(Vec3.ZERO);
        place();
        entity.triggerAction("lie_down");
        laid = true;
        if (onLaidDown != null) onLaidDown.run();
    }

    private double horizontalDistance() {
        // Y is ignored here; only start checks the vertical gap.
        double dx = entity.getX() - (foot.getX() + 0.5);
        double dz = entity.getZ() - (foot.getZ() + 0.5);
        return Math.sqrt(dx * dx + dz * dz);
    }

    @Override
    public void stop() {
        entity.noPhysics = false;
        entity.setNoGravity(false);
        // Clears the clip only if getUp hasn't already done so.
        if (laid && !up) entity.stopAction("lie_down");
        up = true;
    }

    private void place() {
        // Feet go at the foot block's own Y, centred in x and z.
        entity.setPos(foot.getX() + 0.5, foot.getY(), foot.getZ() + 0.5);
        entity.setYRot(yaw);
        entity.setYBodyRot(yaw);
        entity.setYHeadRot(yaw);
        entity.setXRot(0.0F);
    }
}
