// Stand-in (skeleton, to be filled): net.minecraft.world.level.block.state.properties.DirectionProperty.
package net.minecraft.world.level.block.state.properties;

public class DirectionProperty {
}
