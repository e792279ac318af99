// Stand-in (skeleton, to be filled): net.minecraft.world.level.block.PipeBlock.
package net.minecraft.world.level.block;

public class PipeBlock {
}
