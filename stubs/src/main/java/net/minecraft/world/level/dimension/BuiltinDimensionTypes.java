// Stand-in (skeleton, to be filled): net.minecraft.world.level.dimension.BuiltinDimensionTypes.
package net.minecraft.world.level.dimension;

public class BuiltinDimensionTypes {
}
