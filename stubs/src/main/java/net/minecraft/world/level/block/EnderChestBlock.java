// Stand-in (skeleton, to be filled): net.minecraft.world.level.block.EnderChestBlock.
package net.minecraft.world.level.block;

public class EnderChestBlock {
}
