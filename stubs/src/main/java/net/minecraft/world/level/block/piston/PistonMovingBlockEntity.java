// Stand-in for Minecraft's PistonMovingBlockEntity: a block in flight between two positions.
package net.minecraft.world.level.block.piston;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Carries a moved state and lands it after two ticks.
 */
public class PistonMovingBlockEntity extends BlockEntity {
    private BlockState movedState = Blocks.AIR.defaultBlockState();
    private Direction direction = Direction.NORTH;
    private boolean isSourcePiston;

    public PistonMovingBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.PISTON, pos, state); }

    public PistonMovingBlockEntity(BlockPos pos, BlockState state, BlockState movedState, Direction direction, boolean extending, boolean isSourcePiston) {
        this(pos, state);
        // The extending argument is dropped, unlike Minecraft, which stores it and tracks
        // fractional progress.
        this.movedState = movedState;
        this.direction = direction;
        this.isSourcePiston = isSourcePiston;
    }

    public BlockState getMovedState() { return movedState; }

    public Direction getDirection() { return direction; }

    public boolean isSourcePiston() { return isSourcePiston; }

    private int ticks;

    /** Moves for two ticks, then lands. */
    public static void tick(Level level, BlockPos pos, BlockState state, PistonMovingBlockEntity be) {
        if (++be.ticks >= 2) be.finalTick();
    }

    /** Lands the moving block at once. */
    public void finalTick() {
        if (level != null && level.getBlockEntity(worldPosition) == this) {
            level.removeBlockEntity(worldPosition);
            level.setBlock(worldPosition, movedState, Block.UPDATE_ALL);
        }
    }
}
