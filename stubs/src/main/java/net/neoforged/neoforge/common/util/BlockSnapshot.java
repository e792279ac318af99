// Stand-in for NeoForge's BlockSnapshot: a block state captured at a position of a level.
package net.neoforged.neoforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class BlockSnapshot {
    private final ResourceKey<Level> dimension;
    private final Level level;
    private final BlockPos pos;
    private final BlockState state;

    private BlockSnapshot(ResourceKey<Level> dimension, Level level, BlockPos pos, BlockState state) {
        this.dimension = dimension;
        this.level = level;
        this.pos = pos.immutable();
        this.state = state;
    }

    public static BlockSnapshot create(ResourceKey<Level> dimension, Level level, BlockPos pos) {
        return new BlockSnapshot(dimension, level, pos, level.getBlockState(pos));
    }

    public ResourceKey<Level> getDimension() { return dimension; }

    public Level getLevel() { return level; }

    public BlockPos getPos() { return pos; }

    /** The state captured when the snapshot was made. */
    public BlockState getState() { return state; }

    /** Puts the captured state back (flags as for Level.setBlock). */
    public boolean restore(int flags) { return level.setBlock(pos, state, flags); }

    /** The state at the position now. */
    public BlockState getCurrentState() { return level.getBlockState(pos); }
}
