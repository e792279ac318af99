// Stand-in (skeleton, to be filled): net.minecraft.world.level.block.LightBlock.
package net.minecraft.world.level.block;

public class LightBlock {
}
