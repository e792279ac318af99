// Stand-in (skeleton, to be filled): net.minecraft.world.level.block.GrindstoneBlock.
package net.minecraft.world.level.block;

public class GrindstoneBlock {
}
