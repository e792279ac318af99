// Stand-in (skeleton, to be filled): net.minecraft.world.level.block.LeavesBlock.
package net.minecraft.world.level.block;

public class LeavesBlock {
}
