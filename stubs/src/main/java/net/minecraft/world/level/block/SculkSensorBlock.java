// Stand-in (skeleton, to be filled): net.minecraft.world.level.block.SculkSensorBlock.
package net.minecraft.world.level.block;

public class SculkSensorBlock {
}
