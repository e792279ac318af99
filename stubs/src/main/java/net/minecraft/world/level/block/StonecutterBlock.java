// Stand-in (skeleton, to be filled): net.minecraft.world.level.block.StonecutterBlock.
package net.minecraft.world.level.block;

public class StonecutterBlock {
}
