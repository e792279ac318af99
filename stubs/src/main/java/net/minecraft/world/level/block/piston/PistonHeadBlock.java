// Stand-in for Minecraft's PistonHeadBlock: the arm of an extended piston.
package net.minecraft.world.level.block.piston;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

/**
 * Only FACING here; Minecraft's piston head also has TYPE (normal or sticky) and SHORT.
 */
public class PistonHeadBlock extends Block {
    public static final DirectionProperty FACING = BlockStateProperties.FACING;

    public PistonHeadBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(FACING); }
}
