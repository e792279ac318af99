// Stand-in (skeleton, to be filled): net.minecraft.world.level.block.ChiseledBookShelfBlock.
package net.minecraft.world.level.block;

public class ChiseledBookShelfBlock {
}
