// Stand-in (skeleton, to be filled): net.minecraft.world.level.block.DoorBlock.
package net.minecraft.world.level.block;

public class DoorBlock {
}
