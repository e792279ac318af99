// Stand-in (skeleton, to be filled): net.minecraft.world.level.block.state.properties.BlockStateProperties.
package net.minecraft.world.level.block.state.properties;

public class BlockStateProperties {
}
