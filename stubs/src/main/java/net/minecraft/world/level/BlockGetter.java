// Stand-in (skeleton, to be filled): net.minecraft.world.level.BlockGetter.
package net.minecraft.world.level;

public interface BlockGetter {
}
