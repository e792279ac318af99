// Stand-in (skeleton, to be filled): net.minecraft.world.level.block.BambooStalkBlock.
package net.minecraft.world.level.block;

public class BambooStalkBlock {
}
