// Stand-in (skeleton, to be filled): net.minecraft.world.level.block.StairBlock.
package net.minecraft.world.level.block;

public class StairBlock {
}
