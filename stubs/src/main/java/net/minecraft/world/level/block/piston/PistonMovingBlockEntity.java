// Stand-in (skeleton, to be filled): net.minecraft.world.level.block.piston.PistonMovingBlockEntity.
package net.minecraft.world.level.block.piston;

public class PistonMovingBlockEntity {
}
