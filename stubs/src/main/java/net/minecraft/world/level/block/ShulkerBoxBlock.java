// Stand-in for Minecraft's ShulkerBoxBlock: a shulker box.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class ShulkerBoxBlock extends Block {
    public ShulkerBoxBlock(BlockBehaviour.Properties properties) { super(properties); }
}
