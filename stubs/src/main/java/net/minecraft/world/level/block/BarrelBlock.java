// Stand-in (skeleton, to be filled): net.minecraft.world.level.block.BarrelBlock.
package net.minecraft.world.level.block;

public class BarrelBlock {
}
