// Stand-in (skeleton, to be filled): net.minecraft.world.level.block.SculkShriekerBlock.
package net.minecraft.world.level.block;

public class SculkShriekerBlock {
}
