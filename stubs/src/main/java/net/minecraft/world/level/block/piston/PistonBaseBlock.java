// Stand-in for Minecraft's PistonBaseBlock: a piston (sticky or not), facing any way, extended or not.
package net.minecraft.world.level.block.piston;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.PistonEvent;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

/**
 * A piston that can only extend, through triggerEvent, using PistonStructureResolver and
 * PistonMovingBlockEntity.
 */
public class PistonBaseBlock extends Block {
    public static final DirectionProperty FACING = BlockStateProperties.FACING;
    public static final BooleanProperty EXTENDED = BooleanProperty.create("extended");
    private final boolean isSticky;

    public PistonBaseBlock(boolean sticky, BlockBehaviour.Properties properties) {
        super(properties);
        this.isSticky = sticky;
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(EXTENDED, false));
    }

    public boolean isSticky() { return isSticky; }

    /**
     * Event 0 extends the piston (posting PistonEvent.Pre, which may stop it, then Post): the blocks in
     * front are set moving one step (as moving-piston blocks that land after two ticks), DESTROY blocks
     * are broken, and the head moves out. Other events (retracting) are not stood in.
     */
    @Override
    protected boolean triggerEvent(BlockState state, Level level, BlockPos pos, int id, int param) {
        Direction dir = state.getValue(FACING);
        // Unlike Minecraft, this stub acts only on the server, never re-checks the redstone signal
        // and plays no sound; any other event, including Minecraft's retract events, just returns
        // false.
        if (id != 0 || level.isClientSide() || state.getValue(EXTENDED)) return false;
        if (NeoForge.EVENT_BUS.post(new PistonEvent.Pre(level, pos, dir, PistonEvent.PistonMoveType.EXTEND)).isCanceled()) return false;
        PistonStructureResolver resolver = new PistonStructureResolver(level, pos, dir, true);
        if (!resolver.resolve()) return false;
        for (BlockPos p : resolver.getToDestroy()) level.destroyBlock(p, true);
        List<BlockPos> push = resolver.getToPush();
        List<BlockState> moved = new ArrayList<>();
        for (BlockPos p : push) moved.add(level.getBlockState(p));
        Set<BlockPos> vacated = new HashSet<>(push);
        BlockState moving = Blocks.MOVING_PISTON.defaultBlockState();
        for (int i = push.size() - 1; i >= 0; i--) {
            BlockPos to = push.get(i).relative(dir);
            vacated.remove(to);
            level.setBlock(to, moving, Block.UPDATE_CLIENTS | Block.UPDATE_MOVE_BY_PISTON);
            level.setBlockEntity(new PistonMovingBlockEntity(to, moving, moved.get(i), dir, true, false));
        }
        BlockPos headPos = pos.relative(dir);
        vacated.remove(headPos);
        for (BlockPos p : vacated) level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | Block.UPDATE_MOVE_BY_PISTON);
        level.setBlock(pos, state.setValue(EXTENDED, true), Block.UPDATE_CLIENTS | Block.UPDATE_MOVE_BY_PISTON);
        level.setBlock(headPos, moving, Block.UPDATE_CLIENTS | Block.UPDATE_MOVE_BY_PISTON);
        level.setBlockEntity(new PistonMovingBlockEntity(headPos, moving, Blocks.PISTON_HEAD.defaultBlockState().setValue(PistonHeadBlock.FACING, dir), dir, true, true));
        NeoForge.EVENT_BUS.post(new PistonEvent.Post(level, pos, dir, PistonEvent.PistonMoveType.EXTEND));
        return true;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(FACING, EXTENDED); }
}
