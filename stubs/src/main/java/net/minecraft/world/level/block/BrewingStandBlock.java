// Stand-in for Minecraft's BrewingStandBlock: a brewing stand.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class BrewingStandBlock extends Block {
    public BrewingStandBlock(BlockBehaviour.Properties properties) { super(properties); }
}
