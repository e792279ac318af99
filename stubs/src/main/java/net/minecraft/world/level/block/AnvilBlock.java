// Stand-in for Minecraft's AnvilBlock: an anvil.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class AnvilBlock extends Block {
    public AnvilBlock(BlockBehaviour.Properties properties) { super(properties); }
}
