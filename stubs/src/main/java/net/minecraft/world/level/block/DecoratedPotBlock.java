// Stand-in (skeleton, to be filled): net.minecraft.world.level.block.DecoratedPotBlock.
package net.minecraft.world.level.block;

public class DecoratedPotBlock {
}
