// Stand-in (skeleton, to be filled): net.minecraft.world.level.block.LoomBlock.
package net.minecraft.world.level.block;

public class LoomBlock {
}
