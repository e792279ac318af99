// Stand-in (skeleton, to be filled): net.minecraft.world.level.block.BushBlock.
package net.minecraft.world.level.block;

public class BushBlock {
}
