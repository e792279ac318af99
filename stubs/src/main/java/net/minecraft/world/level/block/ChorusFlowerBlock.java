// Stand-in for Minecraft's ChorusFlowerBlock: a chorus flower.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class ChorusFlowerBlock extends Block {
    public ChorusFlowerBlock(BlockBehaviour.Properties properties) { super(properties); }
}
