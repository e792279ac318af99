// Stand-in for Minecraft's SculkSensorBlock: a sculk sensor and its phase.
package net.minecraft.world.level.block;

import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.vibrations.VibrationInfo;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SculkSensorBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.SculkSensorPhase;

public class SculkSensorBlock extends Block implements EntityBlock {
    public static final EnumProperty<SculkSensorPhase> PHASE = BlockStateProperties.SCULK_SENSOR_PHASE;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

    public SculkSensorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(PHASE, SculkSensorPhase.INACTIVE).setValue(WATERLOGGED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(PHASE, WATERLOGGED); }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new SculkSensorBlockEntity(pos, state); }

    /** A step that is not careful (and not muffled) gives the sensor a vibration to pick up. */
    @Override
    public void stepOn(Level level, BlockPos pos, BlockState state, Entity entity) {
        // The vibration is set straight on the block entity, with distance 0 and no game event,
        // and a vibration already held is kept; Minecraft instead schedules a step vibration
        // through the sensor's listener.
        if (level.isClientSide() || getPhase(state) != SculkSensorPhase.INACTIVE || entity.isSteppingCarefully() || entity.dampensVibrations()) return;
        if (level.getBlockEntity(pos) instanceof SculkSensorBlockEntity sensor && sensor.getVibrationData().getCurrentVibration() == null)
            sensor.getVibrationData().setCurrentVibration(new VibrationInfo(entity.position(), 0.0F, entity));
    }

    public static SculkSensorPhase getPhase(BlockState state) { return state.getValue(PHASE); }
}
