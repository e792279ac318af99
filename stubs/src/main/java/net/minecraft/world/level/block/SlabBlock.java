// Stand-in (skeleton, to be filled): net.minecraft.world.level.block.SlabBlock.
package net.minecraft.world.level.block;

public class SlabBlock {
}
