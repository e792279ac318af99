// Stand-in for Minecraft's WorldData: a world's name and the level data its levels share.
package net.minecraft.world.level.storage;

public interface WorldData {
    String getLevelName();

    LevelData overworldData();
}
