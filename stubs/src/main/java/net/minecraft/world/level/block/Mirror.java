// Stand-in (skeleton, to be filled): net.minecraft.world.level.block.Mirror.
package net.minecraft.world.level.block;

public class Mirror {
}
