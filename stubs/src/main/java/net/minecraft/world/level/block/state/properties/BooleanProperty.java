// Stand-in (skeleton, to be filled): net.minecraft.world.level.block.state.properties.BooleanProperty.
package net.minecraft.world.level.block.state.properties;

public class BooleanProperty {
}
