// Stand-in (skeleton, to be filled): net.minecraft.world.level.block.NetherWartBlock.
package net.minecraft.world.level.block;

public class NetherWartBlock {
}
