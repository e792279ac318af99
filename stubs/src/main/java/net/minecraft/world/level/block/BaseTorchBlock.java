// Stand-in (skeleton, to be filled): net.minecraft.world.level.block.BaseTorchBlock.
package net.minecraft.world.level.block;

public class BaseTorchBlock {
}
