// Stand-in (skeleton, to be filled): net.minecraft.world.level.block.ChestBlock.
package net.minecraft.world.level.block;

public class ChestBlock {
}
