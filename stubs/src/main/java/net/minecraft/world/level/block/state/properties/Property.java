// Stand-in (skeleton, to be filled): net.minecraft.world.level.block.state.properties.Property.
package net.minecraft.world.level.block.state.properties;

public class Property<T> {
}
