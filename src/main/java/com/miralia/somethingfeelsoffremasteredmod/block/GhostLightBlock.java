package com.miralia.somethingfeelsoffremasteredmod.block;

import com.miralia.somethingfeelsoffremasteredmod.registry.ModSounds;
import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The ghost light: a bare lamp on a stand, left burning on an empty stage.
 *
 * Every change of the LIT state goes through {@link #onPlace} and {@link #onRemove}, which keep
 * the level's {@link GhostLightIndex} up to date. Nothing else writes the index.
 */
public class GhostLightBlock extends Block implements EntityBlock {

    public static final MapCodec<GhostLightBlock> CODEC = simpleCodec(GhostLightBlock::new);
    /**
     * The light level follows this state (see ModBlocks), and only lit lights are indexed.
     */
    public static final BooleanProperty LIT = BooleanProperty.create("lit");

    /** A narrow stand with the cage on top. */
    private static final VoxelShape SHAPE = Block.box(5, 0, 5, 11, 15, 11);

    public GhostLightBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default is out, so a state built in code says when it is lit.
        registerDefaultState(stateDefinition.any().setValue(LIT, false));
    }

    @Override
    protected MapCodec<? extends GhostLightBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LIT);
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new GhostLightBlockEntity(pos, state);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    /** A player places the light already burning. */
    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState().setValue(LIT, true);
    }

    /** An empty hand puts the light out, or lights it again. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hitResult) {
        // The client only reports success; the server changes the state and the index follows.
        if (level instanceof ServerLevel server) {
            boolean lit = !state.getValue(LIT);
            setLit(server, pos, lit);
            level.playSound(null, pos, lit ? ModSounds.GHOST_LIGHT_HUM.value() : ModSounds.GHOST_LIGHT_DIE.value(),
                    SoundSource.BLOCKS, 0.8f, 1.0f);
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    /**
     * Lights or puts out the ghost light at pos.
     *
     * @return true only when a ghost light was there and its state changed. Asking for the state
     *         it already has, or a position holding anything else, returns false.
     */
    public static boolean setLit(ServerLevel level, BlockPos pos, boolean lit) {
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof GhostLightBlock) || state.getValue(LIT) == lit) return false;
        // onPlace records the new state in the index.
        return level.setBlock(pos, state.setValue(LIT, lit), Block.UPDATE_ALL);
    }

    /**
     * Runs for every new state here, a placement as well as a LIT change, so the index always
     * holds the current value.
     */
    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        if (level instanceof ServerLevel server) {
            GhostLightIndex.get(server).set(pos, state.getValue(LIT));
        }
    }

    /** A light broken, moved or replaced leaves the index. A LIT change is handled by onPlace. */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (!state.is(newState.getBlock()) && level instanceof ServerLevel server) {
            GhostLightIndex.get(server).set(pos, false);
        }
        // The base class removes the block entity when the block changes.
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
