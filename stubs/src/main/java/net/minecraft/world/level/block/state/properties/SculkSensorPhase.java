// Stand-in (skeleton, to be filled): net.minecraft.world.level.block.state.properties.SculkSensorPhase.
package net.minecraft.world.level.block.state.properties;

public class SculkSensorPhase {
}
