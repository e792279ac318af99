// Stand-in for Minecraft's ChunkAccess: one 16x16 column's changed block states (over the level's flat
// layers) and block entities, with NeoForge data attachments.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.attachment.AttachmentHolder;

public abstract class ChunkAccess extends AttachmentHolder implements BlockGetter {
    protected final ChunkPos chunkPos;
    protected final LevelHeightAccessor heightAccessor;
    /** States that differ from (or were written over) the generated ground, by position. */
    protected final Map<BlockPos, BlockState> states = new HashMap<>();
    protected final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    /** Written positions whose state gives off light. */
    protected final Set<BlockPos> lightEmitters = new HashSet<>();
    /** Highest written y per column (index z * 16 + x), so height scans start low. */
    protected final int[] topWritten = new int[256];
    private boolean unsaved;

    protected ChunkAccess(ChunkPos pos, LevelHeightAccessor heightAccessor) {
        this.chunkPos = pos;
        this.heightAccessor = heightAccessor;
        java.util.Arrays.fill(topWritten, Integer.MIN_VALUE);
    }

    public ChunkPos getPos() { return chunkPos; }

    /** The ground the generator puts at this y (the same in every column). */
    protected abstract BlockState generated(int y);

    /** The highest y the generator fills with anything but air, or below the world when none. */
    protected abstract int generatedTop();

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState s = states.get(pos);
        return s != null ? s : generated(pos.getY());
    }

    @Nullable
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving) {
        BlockState old = getBlockState(pos);
        if (old == state) return null;
        BlockPos key = pos.immutable();
        states.put(key, state);
        int col = (key.getZ() & 15) * 16 + (key.getX() & 15);
        topWritten[col] = Math.max(topWritten[col], key.getY());
        if (state.getLightEmission() > 0) lightEmitters.add(key); else lightEmitters.remove(key);
        unsaved = true;
        return old;
    }

    @Override
    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }

    public void setBlockEntity(BlockEntity be) { blockEntities.put(be.getBlockPos(), be); }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.remove(pos);
        if (be != null) be.setRemoved();
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() { return blockEntities; }

    public Set<BlockPos> getBlockEntitiesPos() { return Set.copyOf(blockEntities.keySet()); }

    public Set<BlockPos> lightEmitters() { return lightEmitters; }

    /** Map of written states (stand-in internal: light and section scans). */
    public Map<BlockPos, BlockState> writtenStates() { return states; }

    /** One above the highest block the heightmap type counts in this column (local or world x/z). */
    public int getHeight(Heightmap.Types type, int x, int z) {
        int lx = x & 15, lz = z & 15;
        int top = Math.max(topWritten[lz * 16 + lx], generatedTop());
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int y = Math.min(top, getMaxBuildHeight() - 1); y >= getMinBuildHeight(); y--) {
            p.set(chunkPos.getMinBlockX() + lx, y, chunkPos.getMinBlockZ() + lz);
            if (type.isOpaque().test(getBlockState(p))) return y + 1;
        }
        return getMinBuildHeight();
    }

    public LevelChunkSection[] getSections() {
        LevelChunkSection[] out = new LevelChunkSection[getSectionsCount()];
        for (int i = 0; i < out.length; i++) out[i] = new LevelChunkSection(this, getMinSection() + i);
        return out;
    }

    public void setUnsaved(boolean unsaved) { this.unsaved = unsaved; }

    @Override
    public int getHeight() { return heightAccessor.getHeight(); }

    @Override
    public int getMinBuildHeight() { return heightAccessor.getMinBuildHeight(); }
}
