// Stand-in for Minecraft's CrafterBlock: a crafter.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class CrafterBlock extends Block {
    public CrafterBlock(BlockBehaviour.Properties properties) { super(properties); }
}
