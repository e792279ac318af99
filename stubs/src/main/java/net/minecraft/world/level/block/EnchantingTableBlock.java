// Stand-in (skeleton, to be filled): net.minecraft.world.level.block.EnchantingTableBlock.
package net.minecraft.world.level.block;

public class EnchantingTableBlock {
}
