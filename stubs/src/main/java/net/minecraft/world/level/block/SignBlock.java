// Stand-in for Minecraft's SignBlock: a sign (standing or on a wall) with its text block entity.
package net.minecraft.world.level.block;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public abstract class SignBlock extends Block implements EntityBlock {
    protected SignBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new SignBlockEntity(pos, state); }
}
