// Stand-in (skeleton, to be filled): net.minecraft.world.level.block.CrafterBlock.
package net.minecraft.world.level.block;

public class CrafterBlock {
}
