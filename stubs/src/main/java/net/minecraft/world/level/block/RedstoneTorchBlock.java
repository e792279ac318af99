// Stand-in (skeleton, to be filled): net.minecraft.world.level.block.RedstoneTorchBlock.
package net.minecraft.world.level.block;

public class RedstoneTorchBlock {
}
