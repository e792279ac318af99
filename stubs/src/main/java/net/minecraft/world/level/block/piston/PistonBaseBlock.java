// Stand-in (skeleton, to be filled): net.minecraft.world.level.block.piston.PistonBaseBlock.
package net.minecraft.world.level.block.piston;

public class PistonBaseBlock {
}
