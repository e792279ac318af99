// Stand-in (skeleton, to be filled): net.minecraft.world.level.block.TorchBlock.
package net.minecraft.world.level.block;

public class TorchBlock {
}
