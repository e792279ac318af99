// Stand-in (skeleton, to be filled): net.minecraft.world.level.block.SugarCaneBlock.
package net.minecraft.world.level.block;

public class SugarCaneBlock {
}
