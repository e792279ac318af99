// Stand-in (skeleton, to be filled): net.minecraft.world.level.biome.Biome.
package net.minecraft.world.level.biome;

public class Biome {
}
