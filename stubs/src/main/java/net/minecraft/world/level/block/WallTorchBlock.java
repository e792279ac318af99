// Stand-in (skeleton, to be filled): net.minecraft.world.level.block.WallTorchBlock.
package net.minecraft.world.level.block;

public class WallTorchBlock {
}
