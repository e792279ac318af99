package com.miralia.somethingfeelsoffremasteredmod.dream;

import com.miralia.somethingfeelsoffremasteredmod.registry.ModDimensions;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Answers whether a level, entity or position is in the Wings.
 *
 * <p>Besides the real dimension, a box in another level can be registered as a temporary
 * <em>stand-in</em> that is treated as part of the Wings until it is closed or expires.
 */
public final class WingsDimension {
    private WingsDimension() {}

    public static final ResourceKey<Level> KEY = ModDimensions.THE_WINGS;

    /** Currently registered stand-ins. */
    private static final List<StandIn> STAND_INS = new CopyOnWriteArrayList<>();

    /** The Wings level of this server, or a live stand-in's level if the dimension is missing. */
    public static Optional<ServerLevel> level(MinecraftServer server) {
        ServerLevel wings = server.getLevel(KEY);
        if (wings != null) return Optional.of(wings);
        for (StandIn s : STAND_INS) if (s.level.getServer() == server && s.live()) return Optional.of(s.level);
        return Optional.empty();
    }

    public static boolean exists(MinecraftServer server) {
        return level(server).isPresent();
    }

    /** Whether this level is the Wings dimension. */
    public static boolean isWings(Level level) {
        return level != null && level.dimension() == KEY;
    }

    /** Whether this entity is in the Wings or inside a live stand-in. */
    public static boolean isWings(Entity entity) {
        if (entity == null) return false;
        Level level = entity.level();
        return isWings(level) || !STAND_INS.isEmpty() && standInAt(level, entity.blockPosition());
    }

    /** Whether this position is in the Wings or inside a live stand-in. */
    public static boolean isWingsAt(Level level, BlockPos pos) {
        return isWings(level) || !STAND_INS.isEmpty() && level != null && standInAt(level, pos);
    }

    private static boolean standInAt(Level level, BlockPos pos) {
        for (StandIn s : STAND_INS) {
            if (s.level == level && s.box.isInside(pos) && s.live()) return true;
        }
        return false;
    }

    /**
     * Treat {@code box} within {@code level} as part of the Wings for at most {@code maxTicks} ticks,
     * or until the returned handle is closed.
     */
    public static StandIn standIn(ServerLevel level, BoundingBox box, int maxTicks) {
        StandIn s = new StandIn(level, box, level.getServer().getTickCount() + Math.max(1, maxTicks));
        STAND_INS.add(s);
        // Runs after registration, so cached capabilities in the covered chunks are looked up
        // again with the box counting as Wings.
        s.invalidate();
        return s;
    }

    /**
     * A box in some level standing in for the Wings, valid until the given server tick so that a
     * handle that is never closed still expires.
     */
    public static final class StandIn implements AutoCloseable {
        private final ServerLevel level;
        private final BoundingBox box;
        private final long until;

        private StandIn(ServerLevel level, BoundingBox box, long until) {
            this.level = level;
            this.box = box;
            this.until = until;
        }

        public ServerLevel level() {
            return level;
        }

        public BoundingBox box() {
            return box;
        }

        /** Whether this stand-in has not expired yet; an expired one unregisters itself. */
        boolean live() {
            // Inclusive: still live on tick `until` itself.
            if (level.getServer().getTickCount() <= until) return true;
            if (STAND_INS.remove(this)) invalidate();
            return false;
        }

        /** Invalidates capabilities in every chunk the box touches. */
        private void invalidate() {
            // Shifting by 4 gives the chunk coordinate, rounding toward negative infinity.
            // Example: block -1 is in chunk -1, and block 15 is in chunk 0.
            for (int cx = box.minX() >> 4; cx <= box.maxX() >> 4; cx++) {
                for (int cz = box.minZ() >> 4; cz <= box.maxZ() >> 4; cz++) {
                    level.invalidateCapabilities(new ChunkPos(cx, cz));
                }
            }
        }

        /** Unregisters and invalidates the covered chunks' capabilities again. */
        @Override
        public void close() {
            // Only the call that actually removes it invalidates, so a second close does nothing.
            if (STAND_INS.remove(this)) invalidate();
        }
    }
}
