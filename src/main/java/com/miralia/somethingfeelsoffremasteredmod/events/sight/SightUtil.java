package com.miralia.somethingfeelsoffremasteredmod.events.sight;

import com.miralia.somethingfeelsoffremasteredmod.core.director.DirectorHooks;
import com.miralia.somethingfeelsoffremasteredmod.core.director.PlayerDirectorState;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.Ledger;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class SightUtil {
    private SightUtil() {}

    /**
     * Eye height above the feet, in blocks, of a standing player.
     */
    public static final double EYE = 1.62;

    /** Feet position standable: two free blocks, solid floor. */
    public static boolean standable(ServerLevel level, BlockPos feet) {
        // Unloaded positions count as not standable, so the block reads below never touch an
        // unloaded chunk.
        if (!level.isLoaded(feet) || !level.isLoaded(feet.below())) return false;
        return free(level, feet) && free(level, feet.above())
                && solidFloor(level, feet.below());
    }

    /**
     * Fluids count as blocked even though they have no collision, so water and lava are never
     * free.
     */
    public static boolean free(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return state.getCollisionShape(level, pos).isEmpty()
                && state.getFluidState().isEmpty();
    }

    public static boolean solidFloor(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // A sturdy top face is enough. Otherwise any collision shape reaching at least half height
        // passes, so a bottom slab (top at 0.5) is a floor and a carpet is not.
        if (state.isFaceSturdy(level, pos, Direction.UP)) return true;
        // Slabs/stairs count as floor when their top face is high enough.
        return !state.getCollisionShape(level, pos).isEmpty()
                && state.getCollisionShape(level, pos).max(Direction.Axis.Y) >= 0.5;
    }

    /**
     * Searches a column near y for standable feet at this x/z, preferring the
     * given height and drifting outward. Returns empty if no floor in range.
     */
    public static Optional<BlockPos> floorNear(ServerLevel level, int x, int y, int z,
                                               int range) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Heights are tried as y, y+1, y-1, y+2, y-2 and so on, upward first at each distance. A
        // range of 3 checks up to 7 heights.
        for (int d = 0; d <= range; d++) {
            for (int sign = 1; sign >= -1; sign -= 2) {
                int yy = y + d * sign;
                // Skips heights whose floor would be at or under the bottom limit, or whose feet
                // sit within two blocks of the top.
                if (yy <= level.getMinBuildHeight() || yy >= level.getMaxBuildHeight() - 2) {
                    continue;
                }
                pos.set(x, yy, z);
                // The copy is needed because pos is reused for every height.
                if (standable(level, pos)) return Optional.of(pos.immutable());
                if (d == 0) break; // y and y are the same block
            }
        }
        return Optional.empty();
    }

    /** Number of horizontal sides of this block with a colliding block adjacent. */
    public static int wallsAround(ServerLevel level, BlockPos pos) {
        int n = 0;
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos side = pos.relative(dir);
            if (level.isLoaded(side)
                    && !level.getBlockState(side).getCollisionShape(level, side).isEmpty()) {
                n++;
            }
        }
        return n;
    }

    /** True when two or more walls adjoin this block AND they are perpendicular. */
    public static boolean isCorner(ServerLevel level, BlockPos pos) {
        boolean n = solidSide(level, pos, Direction.NORTH);
        boolean s = solidSide(level, pos, Direction.SOUTH);
        boolean e = solidSide(level, pos, Direction.EAST);
        boolean w = solidSide(level, pos, Direction.WEST);
        // It needs a wall on each axis. North and south alone form a corridor, not a corner.
        return (n || s) && (e || w);
    }

    private static boolean solidSide(ServerLevel level, BlockPos pos, Direction dir) {
        BlockPos side = pos.relative(dir);
        return level.isLoaded(side)
                && !level.getBlockState(side).getCollisionShape(level, side).isEmpty();
    }

    /** Yaw (degrees) pointing from one position toward another, Minecraft convention. */
    public static float yawToward(Vec3 from, Vec3 to) {
        double dx = to.x - from.x;
        double dz = to.z - from.z;
        // atan2 measures from +X, and subtracting 90 makes yaw 0 face +Z, matching horizontal(). A
        // target due +Z gives 90 - 90 = 0, and a target due +X gives -90.
        return Mth.wrapDegrees((float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90.0F);
    }

    /** Pitch (degrees) from one position toward another, Minecraft convention. */
    public static float pitchToward(Vec3 from, Vec3 to) {
        double dx = to.x - from.x;
        double dy = to.y - from.y;
        double dz = to.z - from.z;
        double flat = Math.sqrt(dx * dx + dz * dz);
        // Negated because pitch is positive looking down. A target 1 up and 1 across gives -45.
        return Mth.wrapDegrees((float) -(Mth.atan2(dy, flat) * Mth.RAD_TO_DEG));
    }

    /** Unit horizontal vector for a yaw in degrees (Minecraft convention: +Z is yaw 0). */
    public static Vec3 horizontal(float yawDegrees) {
        float rad = yawDegrees * Mth.DEG_TO_RAD;
        // Inverse of yawToward: yaw 0 gives (0,0,1), yaw -90 gives (1,0,0).
        return new Vec3(-Mth.sin(rad), 0, Mth.cos(rad));
    }

    /**
     * Resolves the player's bed position in the current dimension, in order:
     * the shelter hearth, then the vanilla respawn point. Empty when neither
     * is set here.
     */
    public static Optional<BlockPos> bed(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        Optional<GlobalPos> hearth = DirectorHooks.hearth(player);
        // The hearth wins only in the current dimension; a hearth elsewhere falls through to the
        // respawn point.
        if (hearth.isPresent() && hearth.get().dimension() == level.dimension()) {
            return Optional.of(hearth.get().pos());
        }
        // Vanilla respawn point.
        if (player.getRespawnPosition() != null
                && player.getRespawnDimension() == level.dimension()) {
            return Optional.of(player.getRespawnPosition());
        }
        return Optional.empty();
    }

    /** Most recent recorded death inside the player's current level. */
    public static Optional<Ledger.Ending> lastDeathHere(ServerPlayer player, Ledger ledger) {
        List<Ledger.Ending> endings = ledger.endings();
        // Walks backward, so the last matching entry in the list is returned.
        for (int i = endings.size() - 1; i >= 0; i--) {
            Ledger.Ending ending = endings.get(i);
            if (ending.pos().dimension() == player.level().dimension()) return Optional.of(ending);
        }
        return Optional.empty();
    }

    /**
     * Shared memory helper for the memory-keyed sight events: values are
     * stored as oneShots "prefix" + value.
     */
    public static java.util.Optional<Long> remembered(PlayerDirectorState director,
                                                      String prefix) {
        // The first key with this prefix whose suffix parses as a long wins; keys with unparsable
        // suffixes are skipped.
        for (String key : director.oneShots()) {
            if (key.startsWith(prefix)) {
                try {
                    return java.util.Optional.of(Long.parseLong(key.substring(prefix.length())));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return java.util.Optional.empty();
    }

    public static void remember(PlayerDirectorState director, String prefix, long value) {
        // Clears any earlier value under the prefix, so remembered sees a single value.
        director.oneShots().removeIf(key -> key.startsWith(prefix));
        director.markOneShot(prefix + value);
    }
}
