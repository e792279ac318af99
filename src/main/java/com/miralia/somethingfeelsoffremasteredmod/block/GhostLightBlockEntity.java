/*
 * Block entity for a ghost light. It reports whether it is lit from its block state, and it keeps
 * an in-memory flicker deadline measured in game time.
 */
package com.miralia.somethingfeelsoffremasteredmod.block;

import com.miralia.somethingfeelsoffremasteredmod.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class GhostLightBlockEntity extends BlockEntity {

    /** Game time until which this light flickers. */
    private long flickerUntil = Long.MIN_VALUE;

    public GhostLightBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.GHOST_LIGHT.get(), pos, state);
    }

    public boolean isLit() {
        BlockState state = getBlockState();
        // The instanceof check keeps getValue from throwing when this entity sits on a block that
        // lacks the LIT property; in that case the method returns false.
        return state.getBlock() instanceof GhostLightBlock
            && state.getValue(GhostLightBlock.LIT);
    }

    public void flicker(long now, int ticks) {
        // Extends the deadline and never shortens it, and a tick count below 1 counts as 1. For
        // example, with the deadline at 120, flicker(100, 5) keeps it at 120.
        this.flickerUntil = Math.max(flickerUntil, now + Math.max(1, ticks));
    }

    public boolean isFlickering(long now) { return now < flickerUntil; }
}
