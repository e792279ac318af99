// Stand-in for Minecraft's LevelAccessor: a level that can be read and written.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public interface LevelAccessor extends LevelReader, CollisionGetter {
    boolean setBlock(BlockPos pos, BlockState state, int flags);

    boolean destroyBlock(BlockPos pos, boolean dropBlock);

    long getGameTime();

    RandomSource getRandom();

    MinecraftServer getServer();
}
