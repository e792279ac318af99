// Stand-in (skeleton, to be filled): net.minecraft.world.level.chunk.LevelChunkSection.
package net.minecraft.world.level.chunk;

public class LevelChunkSection {
}
