// Stand-in (skeleton, to be filled): net.minecraft.world.level.block.Block.
package net.minecraft.world.level.block;

public class Block {
}
