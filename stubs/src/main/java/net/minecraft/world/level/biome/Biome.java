// Stand-in for Minecraft's Biome: a biome (no climate or features here; levels have one biome).
package net.minecraft.world.level.biome;

public class Biome {
}
