// Stand-in (skeleton, to be filled): net.minecraft.world.level.block.BeaconBlock.
package net.minecraft.world.level.block;

public class BeaconBlock {
}
