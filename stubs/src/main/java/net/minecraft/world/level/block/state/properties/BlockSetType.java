// Stand-in (skeleton, to be filled): net.minecraft.world.level.block.state.properties.BlockSetType.
package net.minecraft.world.level.block.state.properties;

public class BlockSetType {
}
