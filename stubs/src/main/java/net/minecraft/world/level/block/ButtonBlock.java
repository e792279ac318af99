// Stand-in (skeleton, to be filled): net.minecraft.world.level.block.ButtonBlock.
package net.minecraft.world.level.block;

public class ButtonBlock {
}
