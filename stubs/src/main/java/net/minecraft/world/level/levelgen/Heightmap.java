// Stand-in (skeleton, to be filled): net.minecraft.world.level.levelgen.Heightmap.
package net.minecraft.world.level.levelgen;

public class Heightmap {
    public static class Types {}
}
