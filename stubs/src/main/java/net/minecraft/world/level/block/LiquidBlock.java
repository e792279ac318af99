// Stand-in (skeleton, to be filled): net.minecraft.world.level.block.LiquidBlock.
package net.minecraft.world.level.block;

public class LiquidBlock {
}
