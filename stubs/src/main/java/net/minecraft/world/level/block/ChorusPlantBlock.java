// Stand-in (skeleton, to be filled): net.minecraft.world.level.block.ChorusPlantBlock.
package net.minecraft.world.level.block;

public class ChorusPlantBlock {
}
