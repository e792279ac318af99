// Stand-in for Minecraft's BeaconBlock: a beacon.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class BeaconBlock extends Block {
    public BeaconBlock(BlockBehaviour.Properties properties) { super(properties); }
}
