// Stand-in (skeleton, to be filled): net.minecraft.world.level.block.WallSignBlock.
package net.minecraft.world.level.block;

public class WallSignBlock {
}
