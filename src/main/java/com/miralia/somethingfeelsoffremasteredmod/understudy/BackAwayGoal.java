package com.miralia.somethingfeelsoffremasteredmod.understudy;

import com.miralia.somethingfeelsoffremasteredmod.core.director.Sightlines;

import java.util.EnumSet;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.phys.Vec3;

// Backs away from the viewer while still facing them, then heads for cover.
public class BackAwayGoal extends Goal {
    /** Ticks spent backing away before heading for cover. */
    public static final int BACK_TICKS = 40;
    private static final double BACK_SPEED = 0.09;
    /** Candidate spots tried when looking for cover. */
    private static final int COVER_SAMPLES = 10;
    private static final int REPATH_TICKS = 40;
    /** Once navigation is done, repath after this many ticks instead of waiting
     * the full interval. */
    private static final int DONE_REPATH_TICKS = 10;
    private static final int MAX_FAILED_PATHS = 3;
    private static final double COVER_SPEED = 0.9;

    private final UnderstudyEntity entity;
    private final Supplier<ServerPlayer> viewer;

    private int age;
    @Nullable private Vec3 cover;
    private boolean coverIsHidden;
    private int repathIn;
    /** Consecutive path attempts to the cover that failed; past a few, the
     * entity steers straight at it instead. */
    private int failedPaths;
    /** Running against a wall: ten straight ticks of not moving. */
    private Vec3 lastPos = Vec3.ZERO;
    private int blocked;

    public BackAwayGoal(UnderstudyEntity entity, Supplier<ServerPlayer> viewer) {
        this.entity = entity;
        this.viewer = viewer;
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.JUMP));
    }

    /** Whether the entity has reached its cover. */
    public boolean inCover() {
        return cover != null && entity.position().distanceToSqr(cover) < 2.0;
    }

    /** Whether the chosen cover is out of the viewer's line of sight. */
    public boolean coverIsHidden() { return coverIsHidden; }

    @Override
    public boolean canUse() {
        return viewer.get() != null;
    }

    @Override
    public boolean canContinueToUse() {
        return viewer.get() != null;
    }

    @Override
    public boolean isInterruptable() {
        return false;
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void start() {
        // Walk normally on the ground.
        entity.noPhysics = false;
        entity.setNoGravity(false);
        entity.getNavigation().stop();
        entity.setMode(UnderstudyMode.REHEARSE);
        this.age = 0;
        this.repathIn = 0;
        this.failedPaths = 0;
        this.blocked = 0;
        this.cover = null;
        this.coverIsHidden = false;
        this.lastPos = entity.position();
    }

    @Override
    public void stop() {
        entity.getNavigation().stop();
    }

    @Override
    public void tick() {
        ServerPlayer player = viewer.get();
        if (player == null) {
            return;
        }
        this.age++;
        Vec3 eye = player.getEyePosition();

        if (age <= BACK_TICKS && blocked < 10) {
            // Step backwards away from the viewer while facing them.
            Vec3 retreat = entity.position().subtract(player.position()).multiply(1, 0, 1);
            if (retreat.lengthSqr() < 1.0E-4) {
                retreat = new Vec3(0, 0, 1);
            }
            retreat = retreat.normalize();
            float retreatYaw = (float) (Mth.atan2(-retreat.x, retreat.z) * Mth.RAD_TO_DEG);
            entity.setYRot(retreatYaw + 180f);
            entity.setYBodyRot(retreatYaw + 180f);
            entity.getLookControl().setLookAt(eye.x, eye.y, eye.z, 6f, 30f);
            Vec3 motion = entity.getDeltaMovement();
            entity.setDeltaMovement(retreat.x * BACK_SPEED, motion.y, retreat.z * BACK_SPEED);
            // Stop pushing at walls.
            if (entity.position().distanceToSqr(lastPos) < 0.0004) {
                this.blocked++;
            } else {
                this.blocked = 0;
            }
            this.lastPos = entity.position();
            return;
        }

        if (cover == null) {
            this.cover = findCover(player);
        }
        if (entity.position().distanceToSqr(cover) < 2.0) {
            entity.getNavigation().stop();
            return;
        }
        PathNavigation nav = entity.getNavigation();
        if (failedPaths >= MAX_FAILED_PATHS) {
            // Pathing keeps failing: steer straight at the cover.
            entity.getMoveControl().setWantedPosition(cover.x, cover.y, cover.z, COVER_SPEED);
            return;
        }
        if (--this.repathIn <= 0 || (nav.isDone() && repathIn <= REPATH_TICKS - DONE_REPATH_TICKS)) {
            this.repathIn = REPATH_TICKS;
            boolean ok = nav.moveTo(cover.x, cover.y, cover.z, COVER_SPEED);
            var path = nav.getPath();
            if (!ok || path == null || !path.canReach()) {
                // Give up on pathing after repeated failures.
                if (++failedPaths >= MAX_FAILED_PATHS) {
                    nav.stop();
                }
            } else {
                failedPaths = 0;
            }
        }
    }

    /** A standable spot hidden from the viewer's line of sight, roughly away from them. */
    private Vec3 findCover(ServerPlayer player) {
        ServerLevel level = (ServerLevel) entity.level();
        Vec3 from = entity.position();
        Vec3 away = from.subtract(player.position()).multiply(1, 0, 1);
        double base = away.lengthSqr() < 1.0E-4
                ? entity.getRandom().nextDouble() * Math.PI * 2
                : Math.atan2(away.z, away.x);
        Vec3 eye = player.getEyePosition();
        // Prefer a spot the viewer's eye can't see; otherwise fall back to the
        // first standable spot found.
        Vec3 fallback = null;
        for (int i = 0; i < COVER_SAMPLES; i++) {
            double angle = base + (entity.getRandom().nextDouble() - 0.5) * Math.toRadians(140);
            double dist = 6 + entity.getRandom().nextDouble() * 10;
            BlockPos column = BlockPos.containing(from.x + Math.cos(angle) * dist, from.y,
                    from.z + Math.sin(angle) * dist);
            BlockPos stand = standable(level, column);
            if (stand == null) {
                continue;
            }
            Vec3 spot = Vec3.atBottomCenterOf(stand);
            if (fallback == null) {
                fallback = spot;
            }
            // The first sample the viewer can't see ends the search.
            Vec3 head = spot.add(0, 1.6, 0);
            if (Sightlines.clearLine(level, eye, head, player)
                    || Sightlines.clearLine(level, eye, spot.add(0, 0.6, 0), player)) {
                continue;
            }
            this.coverIsHidden = true;
            return spot;
        }
        if (fallback != null) {
            return fallback; // visible, but standable
        }
        // No standable spot: head straight away from the viewer.
        Vec3 dir = away.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : away.normalize();
        return from.add(dir.scale(16));
    }

    /** A stand position near {@code column}'s surface: solid floor, two tall
     * of collision-free space, no fluid. */
    @Nullable
    static BlockPos standable(ServerLevel level, BlockPos column) {
        if (!level.isLoaded(column)) {
            return null;
        }
        for (int dy = 0; dy <= 8; dy++) {
            BlockPos feet = column.above((dy & 1) == 0 ? dy / 2 : -(dy + 1) / 2);
            var below = level.getBlockState(feet.below());
            if (!below.isFaceSturdy(level, feet.below(), Direction.UP)) {
                continue;
            }
            if (level.getBlockState(feet).getCollisionShape(level, feet).isEmpty()
                    && level.getBlockState(feet.above()).getCollisionShape(level, feet.above()).isEmpty()
                    && level.getFluidState(feet).isEmpty()) {
                return feet;
            }
        }
        return null;
    }
}
