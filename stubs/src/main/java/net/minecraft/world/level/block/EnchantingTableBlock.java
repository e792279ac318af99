// Stand-in for Minecraft's EnchantingTableBlock: an enchanting table.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class EnchantingTableBlock extends Block {
    public EnchantingTableBlock(BlockBehaviour.Properties properties) { super(properties); }
}
