// Stand-in for Minecraft's LevelReader: block reads plus chunk presence, heights, sky and light.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.Heightmap;

public interface LevelReader extends BlockGetter {
    boolean hasChunk(int chunkX, int chunkZ);

    int getHeight(Heightmap.Types type, int x, int z);

    default BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ());
    }

    boolean isClientSide();

    int getSeaLevel();

    int getBrightness(LightLayer layer, BlockPos pos);

    boolean canSeeSky(BlockPos pos);
}
