// Stand-in for Minecraft's RespawnAnchorBlock: a respawn anchor.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class RespawnAnchorBlock extends Block {
    public RespawnAnchorBlock(BlockBehaviour.Properties properties) { super(properties); }
}
