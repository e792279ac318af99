// Stand-in (skeleton, to be filled): net.minecraft.world.level.block.VineBlock.
package net.minecraft.world.level.block;

public class VineBlock {
}
