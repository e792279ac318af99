// Stand-in (skeleton, to be filled): net.minecraft.world.level.dimension.DimensionType.
package net.minecraft.world.level.dimension;

public class DimensionType {
}
