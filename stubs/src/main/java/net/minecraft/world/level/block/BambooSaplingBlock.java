// Stand-in (skeleton, to be filled): net.minecraft.world.level.block.BambooSaplingBlock.
package net.minecraft.world.level.block;

public class BambooSaplingBlock {
}
