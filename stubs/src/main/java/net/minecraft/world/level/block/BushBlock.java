// Stand-in for Minecraft's BushBlock: a plant that needs dirt-like ground below.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class BushBlock extends Block {
    public BushBlock(BlockBehaviour.Properties properties) { super(properties); }

    protected boolean mayPlaceOn(BlockState state, LevelReader level, BlockPos pos) {
        Block b = state.getBlock();
        // Fixed block list; Minecraft instead checks the dirt tag, which also covers mud, plus
        // farmland.
        return b == Blocks.GRASS_BLOCK || b == Blocks.DIRT || b == Blocks.COARSE_DIRT || b == Blocks.PODZOL
                || b == Blocks.FARMLAND || b == Blocks.MYCELIUM || b == Blocks.ROOTED_DIRT || b == Blocks.MOSS_BLOCK;
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        BlockPos below = pos.below();
        return mayPlaceOn(level.getBlockState(below), level, below);
    }

    /** Pops off (becomes air) when the block it stands on goes. */
    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbor, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Minecraft rechecks survival on an update from any direction, not just from below.
        return direction == Direction.DOWN && !canSurvive(state, level, pos) ? Blocks.AIR.defaultBlockState() : state;
    }
}
