// Stand-in (skeleton, to be filled): net.minecraft.world.level.block.LeverBlock.
package net.minecraft.world.level.block;

public class LeverBlock {
}
