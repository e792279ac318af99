// Stand-in (skeleton, to be filled): net.minecraft.world.level.block.StandingSignBlock.
package net.minecraft.world.level.block;

public class StandingSignBlock {
}
