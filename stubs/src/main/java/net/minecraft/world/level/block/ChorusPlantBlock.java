// Stand-in for Minecraft's ChorusPlantBlock: a chorus plant stem.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class ChorusPlantBlock extends PipeBlock {
    public ChorusPlantBlock(BlockBehaviour.Properties properties) { super(properties); }
}
