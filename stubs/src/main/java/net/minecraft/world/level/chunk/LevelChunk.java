// Stand-in (skeleton, to be filled): net.minecraft.world.level.chunk.LevelChunk.
package net.minecraft.world.level.chunk;

public class LevelChunk {
}
