// Stand-in (skeleton, to be filled): net.minecraft.world.level.block.AnvilBlock.
package net.minecraft.world.level.block;

public class AnvilBlock {
}
