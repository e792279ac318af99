// Stand-in for Minecraft's TorchBlock: a standing torch (torch, soul torch).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class TorchBlock extends BaseTorchBlock {
    public TorchBlock(BlockBehaviour.Properties properties) { super(properties); }
}
