// Stand-in (skeleton, to be filled): net.minecraft.world.level.block.DispenserBlock.
package net.minecraft.world.level.block;

public class DispenserBlock {
}
