// Stand-in (skeleton, to be filled): net.minecraft.world.level.block.CactusBlock.
package net.minecraft.world.level.block;

public class CactusBlock {
}
