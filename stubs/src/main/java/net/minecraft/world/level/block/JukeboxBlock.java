// Stand-in for Minecraft's JukeboxBlock: a jukebox.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class JukeboxBlock extends Block {
    public JukeboxBlock(BlockBehaviour.Properties properties) { super(properties); }
}
