// Stand-in (skeleton, to be filled): net.minecraft.world.level.block.FenceGateBlock.
package net.minecraft.world.level.block;

public class FenceGateBlock {
}
