// Stand-in (skeleton, to be filled): net.minecraft.world.level.dimension.LevelStem.
package net.minecraft.world.level.dimension;

public class LevelStem {
}
