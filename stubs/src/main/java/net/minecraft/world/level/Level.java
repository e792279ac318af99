// Stand-in (skeleton, to be filled): net.minecraft.world.level.Level.
package net.minecraft.world.level;

public class Level {
}
