// Stand-in for Minecraft's GrindstoneBlock: a grindstone.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class GrindstoneBlock extends Block {
    public GrindstoneBlock(BlockBehaviour.Properties properties) { super(properties); }
}
