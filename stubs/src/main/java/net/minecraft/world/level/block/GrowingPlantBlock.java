// Stand-in for Minecraft's GrowingPlantBlock: kelp, cave vines, weeping vines (head or body).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class GrowingPlantBlock extends Block {
    public GrowingPlantBlock(BlockBehaviour.Properties properties) { super(properties); }
}
