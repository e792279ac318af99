// Stand-in for Minecraft's SculkSensorBlockEntity: a sculk sensor's block entity and the vibration it holds.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.vibrations.VibrationSystem;

public class SculkSensorBlockEntity extends BlockEntity implements VibrationSystem {
    private final VibrationSystem.Data vibrationData = new VibrationSystem.Data();

    public SculkSensorBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.SCULK_SENSOR, pos, state); }

    @Override
    public VibrationSystem.Data getVibrationData() { return vibrationData; }
}
