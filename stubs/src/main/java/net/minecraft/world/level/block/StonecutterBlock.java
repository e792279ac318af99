// Stand-in for Minecraft's StonecutterBlock: a stonecutter.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class StonecutterBlock extends Block {
    public StonecutterBlock(BlockBehaviour.Properties properties) { super(properties); }
}
