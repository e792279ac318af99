// Stand-in for Minecraft's ChunkGenerator: here only the flat generator's sea level.
package net.minecraft.world.level.chunk;

public class ChunkGenerator {
    private final int seaLevel;

    public ChunkGenerator(int seaLevel) { this.seaLevel = seaLevel; }

    public int getSeaLevel() { return seaLevel; }
}
