package com.miralia.somethingfeelsoffremasteredmod.world.decay;

import com.miralia.somethingfeelsoffremasteredmod.core.ledger.PlacedBlocks;
import com.miralia.somethingfeelsoffremasteredmod.world.props.PropTracker;
import com.miralia.somethingfeelsoffremasteredmod.world.set.SetProcessor;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Whether a block is part of the world's own ground, the only thing the Withering may touch.
 * Every query reads loaded chunks only and never loads one.
 *
 * <p>Ground qualifies when the block and the block under it are natural terrain (the
 * {@code miralia:natural_terrain} tag through {@link SetProcessor#isTerrain}, or ground the
 * Withering itself made), the block under it is solid, all four side neighbours are natural
 * terrain too, nobody placed it, and no block entity stands within 6 blocks. So the middle of a
 * field qualifies, while its edge, a grass roof over planks, a floating block and the ground by a
 * chest do not.
 */
public final class NaturalTerrain {

    /** No decay within this many blocks of a block entity (a chest, a furnace, a bed ...). */
    public static final int BLOCK_ENTITY_RADIUS = 6;

    private NaturalTerrain() {}

    /** Nothing covers what lies under it: air, plants, flowers. Liquids and solid blocks cover. */
    public static boolean isOpen(BlockState state) {
        return state.isAir() || (!state.blocksMotion() && state.getFluidState().isEmpty());
    }

    /** A solid block that is not a liquid. */
    public static boolean isSolid(BlockState state) {
        return state.blocksMotion() && !state.liquid();
    }

    /** Blocks no rule may change: the ones a player placed, and the mod's own tracked props. */
    public static boolean isProtected(ServerLevel level, BlockPos pos) {
        return PlacedBlocks.isPlaced(level, pos) || PropTracker.isProp(level, pos);
    }

    /** Whether the block at pos is natural ground inside a natural mass (see the class comment). */
    public static boolean qualifies(ServerLevel level, BlockPos pos) {
        BlockState state = stateIfLoaded(level, pos);
        if (state == null || !isNatural(state) || isProtected(level, pos)) return false;
        // A grass roof over planks, or a block hanging over air, is not ground.
        BlockPos below = pos.below();
        BlockState under = stateIfLoaded(level, below);
        if (under == null || !isNatural(under) || !isSolid(under) || isProtected(level, below)) return false;
        // The edge of a patch: an unloaded or unnatural side neighbour disqualifies.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockState side = stateIfLoaded(level, pos.relative(d));
            if (side == null || !isNatural(side)) return false;
        }
        return noBlockEntityNear(level, pos, BLOCK_ENTITY_RADIUS);
    }

    /**
     * True when no block entity lies in the cube of the given radius around pos. A chunk of the
     * cube that is not loaded cannot be checked, so it answers false.
     */
    public static boolean noBlockEntityNear(ServerLevel level, BlockPos pos, int radius) {
        int minX = pos.getX() - radius, maxX = pos.getX() + radius;
        int minZ = pos.getZ() - radius, maxZ = pos.getZ() + radius;
        for (int cx = SectionPos.blockToSectionCoord(minX); cx <= SectionPos.blockToSectionCoord(maxX); cx++) {
            for (int cz = SectionPos.blockToSectionCoord(minZ); cz <= SectionPos.blockToSectionCoord(maxZ); cz++) {
                LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
                if (chunk == null) return false;
                for (BlockPos be : chunk.getBlockEntities().keySet()) {
                    if (be.getX() >= minX && be.getX() <= maxX && be.getZ() >= minZ && be.getZ() <= maxZ
                            && Math.abs(be.getY() - pos.getY()) <= radius) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /** The state at pos, or null when its chunk is not loaded. Never loads a chunk. */
    public static @Nullable BlockState stateIfLoaded(ServerLevel level, BlockPos pos) {
        return level.isLoaded(pos) ? level.getBlockState(pos) : null;
    }

    /** Natural terrain, including the ground the Withering and the scars leave behind. */
    private static boolean isNatural(BlockState state) {
        return SetProcessor.isTerrain(state) || DecayRules.isGround(state) || DecayRules.isNetherGround(state);
    }
}
