// Stand-in (skeleton, to be filled): net.minecraft.world.phys.shapes.VoxelShape.
package net.minecraft.world.phys.shapes;

public class VoxelShape {
}
