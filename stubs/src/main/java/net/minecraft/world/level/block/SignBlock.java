// Stand-in (skeleton, to be filled): net.minecraft.world.level.block.SignBlock.
package net.minecraft.world.level.block;

public class SignBlock {
}
