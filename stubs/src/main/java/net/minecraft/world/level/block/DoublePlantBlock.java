// Stand-in (skeleton, to be filled): net.minecraft.world.level.block.DoublePlantBlock.
package net.minecraft.world.level.block;

public class DoublePlantBlock {
}
