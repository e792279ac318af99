// Stand-in (skeleton, to be filled): net.minecraft.world.level.block.CocoaBlock.
package net.minecraft.world.level.block;

public class CocoaBlock {
}
