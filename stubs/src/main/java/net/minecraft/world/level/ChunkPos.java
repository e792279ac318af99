// Stand-in (skeleton, to be filled): net.minecraft.world.level.ChunkPos.
package net.minecraft.world.level;

public class ChunkPos {
}
