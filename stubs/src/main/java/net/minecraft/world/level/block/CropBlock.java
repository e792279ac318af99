// Stand-in (skeleton, to be filled): net.minecraft.world.level.block.CropBlock.
package net.minecraft.world.level.block;

public class CropBlock {
}
