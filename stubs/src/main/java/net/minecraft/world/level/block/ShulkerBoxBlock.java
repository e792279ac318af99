// Stand-in (skeleton, to be filled): net.minecraft.world.level.block.ShulkerBoxBlock.
package net.minecraft.world.level.block;

public class ShulkerBoxBlock {
}
