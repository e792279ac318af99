// Stand-in (skeleton, to be filled): net.minecraft.world.level.block.FallingBlock.
package net.minecraft.world.level.block;

public class FallingBlock {
}
