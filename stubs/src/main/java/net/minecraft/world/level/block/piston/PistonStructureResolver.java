// Stand-in (skeleton, to be filled): net.minecraft.world.level.block.piston.PistonStructureResolver.
package net.minecraft.world.level.block.piston;

public class PistonStructureResolver {
}
