// Stand-in (skeleton, to be filled): net.minecraft.world.level.block.BedBlock.
package net.minecraft.world.level.block;

public class BedBlock {
}
