// Stand-in (skeleton, to be filled): net.minecraft.world.level.block.LecternBlock.
package net.minecraft.world.level.block;

public class LecternBlock {
}
