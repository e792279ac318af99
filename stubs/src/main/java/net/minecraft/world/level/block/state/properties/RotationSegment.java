// Stand-in (skeleton, to be filled): net.minecraft.world.level.block.state.properties.RotationSegment.
package net.minecraft.world.level.block.state.properties;

public class RotationSegment {
}
