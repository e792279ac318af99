// Stand-in (skeleton, to be filled): net.minecraft.world.level.block.GrowingPlantBlock.
package net.minecraft.world.level.block;

public class GrowingPlantBlock {
}
