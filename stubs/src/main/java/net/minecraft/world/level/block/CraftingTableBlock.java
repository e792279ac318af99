// Stand-in (skeleton, to be filled): net.minecraft.world.level.block.CraftingTableBlock.
package net.minecraft.world.level.block;

public class CraftingTableBlock {
}
