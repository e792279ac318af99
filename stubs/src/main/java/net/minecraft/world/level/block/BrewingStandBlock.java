// Stand-in (skeleton, to be filled): net.minecraft.world.level.block.BrewingStandBlock.
package net.minecraft.world.level.block;

public class BrewingStandBlock {
}
