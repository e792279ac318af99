// Stand-in for Minecraft's BlockGetter: read access to block states, block entities and fluids.
package net.minecraft.world.level;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public interface BlockGetter extends LevelHeightAccessor {
    @Nullable
    BlockEntity getBlockEntity(BlockPos pos);

    BlockState getBlockState(BlockPos pos);

    /**
     * The game leaves this abstract for each getter to supply; here it is read off the block
     * state.
     */
    default FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    default int getLightEmission(BlockPos pos) { return getBlockState(pos).getLightEmission(); }
}
