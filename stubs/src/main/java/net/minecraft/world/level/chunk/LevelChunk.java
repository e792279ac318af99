// Stand-in for Minecraft's LevelChunk: a chunk of a level, generated as the level's flat layers.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk extends ChunkAccess {
    private final Level level;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos, level);
        this.level = level;
    }

    public Level getLevel() { return level; }

    @Override
    protected BlockState generated(int y) { return level.generatedState(y); }

    @Override
    protected int generatedTop() { return level.generatedTop(); }
}
