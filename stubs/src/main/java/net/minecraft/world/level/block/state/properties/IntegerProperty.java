// Stand-in (skeleton, to be filled): net.minecraft.world.level.block.state.properties.IntegerProperty.
package net.minecraft.world.level.block.state.properties;

public class IntegerProperty {
}
