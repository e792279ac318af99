package com.miralia.somethingfeelsoffremasteredmod.world.hearth;

import com.miralia.somethingfeelsoffremasteredmod.core.director.DirectorHooks;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The area around a hearth anchor: the same ±12 / ±8 / ±12 box as
 * {@link DirectorHooks#isInHearthArea}, and bounded block scans over loaded chunks.
 */
public final class HearthArea {

    private HearthArea() {}

    /** Whether a point lies inside the anchor's area, in the anchor's own dimension. */
    public static boolean contains(HearthAnchor anchor, ResourceKey<Level> dimension, BlockPos at) {
        return DirectorHooks.isInHearthArea(anchor.pos(), anchor.dimension().equals(dimension), at);
    }

    /** {@link #scan} over the whole area around the anchor. */
    public static List<BlockPos> scanArea(ServerLevel level, BlockPos anchor, Predicate<BlockState> cheap,
                                          BiPredicate<BlockPos, BlockState> accept, int limit) {
        return scan(level, anchor.offset(-DirectorHooks.HEARTH_HALF_XZ, -DirectorHooks.HEARTH_HALF_Y, -DirectorHooks.HEARTH_HALF_XZ),
                anchor.offset(DirectorHooks.HEARTH_HALF_XZ, DirectorHooks.HEARTH_HALF_Y, DirectorHooks.HEARTH_HALF_XZ),
                cheap, accept, limit);
    }

    /**
     * Positions in the inclusive box from..to whose state passes the cheap state test and then
     * accept, in scan order, at most limit of them. Unloaded positions are skipped, never loaded.
     * The list is a fresh mutable one, so callers may shuffle it.
     */
    public static List<BlockPos> scan(ServerLevel level, BlockPos from, BlockPos to, Predicate<BlockState> cheap,
                                      BiPredicate<BlockPos, BlockState> accept, int limit) {
        List<BlockPos> out = new ArrayList<>();
        for (BlockPos pos : BlockPos.betweenClosed(from, to)) {
            if (out.size() >= limit) break;
            if (!level.isLoaded(pos)) continue;
            BlockState state = level.getBlockState(pos);
            // The state test goes first, so the costlier accept sees only candidates.
            if (cheap.test(state) && accept.test(pos, state)) out.add(pos.immutable());
        }
        return out;
    }

    /** Whether every chunk the area around the anchor touches is loaded. */
    public static boolean isLoaded(ServerLevel level, BlockPos anchor) {
        int minCx = SectionPos.blockToSectionCoord(anchor.getX() - DirectorHooks.HEARTH_HALF_XZ);
        int maxCx = SectionPos.blockToSectionCoord(anchor.getX() + DirectorHooks.HEARTH_HALF_XZ);
        int minCz = SectionPos.blockToSectionCoord(anchor.getZ() - DirectorHooks.HEARTH_HALF_XZ);
        int maxCz = SectionPos.blockToSectionCoord(anchor.getZ() + DirectorHooks.HEARTH_HALF_XZ);
        for (int cx = minCx; cx <= maxCx; cx++) {
            for (int cz = minCz; cz <= maxCz; cz++) {
                if (level.getChunkSource().getChunkNow(cx, cz) == null) return false;
            }
        }
        return true;
    }
}
