// Stand-in for Minecraft's MovingPistonBlock: the block holding a PistonMovingBlockEntity while it moves.
package net.minecraft.world.level.block.piston;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Invisible placeholder block whose ticker drives PistonMovingBlockEntity; as in Minecraft, it
 * never creates its own block entity.
 */
public class MovingPistonBlock extends Block implements EntityBlock {
    public MovingPistonBlock(BlockBehaviour.Properties properties) { super(properties); }

    /** The moving block entity is always put in place by whoever moves the block. */
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return null; }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return type == BlockEntityType.PISTON ? (BlockEntityTicker<T>) (BlockEntityTicker<PistonMovingBlockEntity>) PistonMovingBlockEntity::tick : null;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) { return RenderShape.INVISIBLE; }
}
