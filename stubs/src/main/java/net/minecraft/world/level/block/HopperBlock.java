// Stand-in (skeleton, to be filled): net.minecraft.world.level.block.HopperBlock.
package net.minecraft.world.level.block;

public class HopperBlock {
}
