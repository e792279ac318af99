// Stand-in (skeleton, to be filled): net.minecraft.world.level.block.AbstractFurnaceBlock.
package net.minecraft.world.level.block;

public class AbstractFurnaceBlock {
}
