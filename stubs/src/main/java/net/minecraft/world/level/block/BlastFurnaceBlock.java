// Stand-in for Minecraft's BlastFurnaceBlock: a blast furnace.
package net.minecraft.world.level.block;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.FurnaceBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public class BlastFurnaceBlock extends AbstractFurnaceBlock {

    public BlastFurnaceBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * Gives a FurnaceBlockEntity; Minecraft gives a BlastFurnaceBlockEntity, which uses blasting
     * recipes.
     */
    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new FurnaceBlockEntity(pos, state); }
}
