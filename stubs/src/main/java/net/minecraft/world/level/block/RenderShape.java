// Stand-in (skeleton, to be filled): net.minecraft.world.level.block.RenderShape.
package net.minecraft.world.level.block;

public class RenderShape {
}
