// Stand-in for Minecraft's CropBlock: a farmland crop with an age.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * No growth ticks or bone meal here, unlike Minecraft's crop, which implements BonemealableBlock.
 */
public class CropBlock extends BushBlock {
    public static final IntegerProperty AGE = BlockStateProperties.AGE_7;

    public CropBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(getAgeProperty()); }

    protected IntegerProperty getAgeProperty() { return AGE; }

    public int getMaxAge() { return 7; }

    public int getAge(BlockState state) { return state.getValue(getAgeProperty()); }

    public boolean isMaxAge(BlockState state) { return getAge(state) >= getMaxAge(); }

    @Override
    protected boolean mayPlaceOn(BlockState state, LevelReader level, BlockPos pos) { return state.is(Blocks.FARMLAND); }
}
