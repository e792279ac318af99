// Stand-in for Minecraft's LevelHeightAccessor: the vertical build range.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface LevelHeightAccessor {
    int getHeight();

    int getMinBuildHeight();

    default int getMaxBuildHeight() { return getMinBuildHeight() + getHeight(); }

    default boolean isOutsideBuildHeight(BlockPos pos) { return isOutsideBuildHeight(pos.getY()); }

    default boolean isOutsideBuildHeight(int y) { return y < getMinBuildHeight() || y >= getMaxBuildHeight(); }

    default int getSectionsCount() { return getHeight() >> 4; }

    default int getMinSection() { return getMinBuildHeight() >> 4; }

    default int getSectionIndexFromSectionY(int sectionY) { return sectionY - getMinSection(); }
}
