// Stand-in for Minecraft's BiomeColors: biome tints; every biome here has the default water colour.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;

public final class BiomeColors {
    private static final int DEFAULT_WATER = 0x3F76E4;

    private BiomeColors() {}

    public static int getAverageWaterColor(BlockGetter level, BlockPos pos) { return DEFAULT_WATER; }
}
