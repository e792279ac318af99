// Stand-in (skeleton, to be filled): net.minecraft.world.level.block.state.BlockState.
package net.minecraft.world.level.block.state;

public class BlockState {
}
