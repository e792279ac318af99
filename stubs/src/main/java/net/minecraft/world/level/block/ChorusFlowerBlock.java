// Stand-in (skeleton, to be filled): net.minecraft.world.level.block.ChorusFlowerBlock.
package net.minecraft.world.level.block;

public class ChorusFlowerBlock {
}
