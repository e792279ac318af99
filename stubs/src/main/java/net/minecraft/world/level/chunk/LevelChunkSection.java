// Stand-in for Minecraft's LevelChunkSection: a 16x16x16 view of one chunk's blocks.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final ChunkAccess chunk;
    private final int sectionY;

    LevelChunkSection(ChunkAccess chunk, int sectionY) {
        this.chunk = chunk;
        this.sectionY = sectionY;
    }

    public BlockState getBlockState(int x, int y, int z) {
        return chunk.getBlockState(new BlockPos(chunk.getPos().getMinBlockX() + x, (sectionY << 4) + y, chunk.getPos().getMinBlockZ() + z));
    }

    public boolean hasOnlyAir() { return !maybeHas(s -> !s.isAir()); }

    /** Whether any block in the section may match: the generated layers of its y range or any written state in it. */
    public boolean maybeHas(Predicate<BlockState> predicate) {
        int y0 = sectionY << 4;
        for (java.util.Map.Entry<BlockPos, BlockState> e : chunk.writtenStates().entrySet()) {
            int y = e.getKey().getY();
            if (y >= y0 && y < y0 + 16 && predicate.test(e.getValue())) return true;
        }
        for (int y = y0; y < y0 + 16; y++) if (predicate.test(chunk.generated(y))) return true;
        return false;
    }
}
