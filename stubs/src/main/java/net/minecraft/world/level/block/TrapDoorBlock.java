// Stand-in (skeleton, to be filled): net.minecraft.world.level.block.TrapDoorBlock.
package net.minecraft.world.level.block;

public class TrapDoorBlock {
}
