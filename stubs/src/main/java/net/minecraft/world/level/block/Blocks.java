// Stand-in (skeleton, to be filled): net.minecraft.world.level.block.Blocks.
package net.minecraft.world.level.block;

public class Blocks {
}
