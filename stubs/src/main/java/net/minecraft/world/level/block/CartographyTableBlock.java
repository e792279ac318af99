// Stand-in (skeleton, to be filled): net.minecraft.world.level.block.CartographyTableBlock.
package net.minecraft.world.level.block;

public class CartographyTableBlock {
}
