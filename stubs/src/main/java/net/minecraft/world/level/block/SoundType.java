// Stand-in (skeleton, to be filled): net.minecraft.world.level.block.SoundType.
package net.minecraft.world.level.block;

public class SoundType {
}
