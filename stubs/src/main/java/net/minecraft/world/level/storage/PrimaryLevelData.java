// Stand-in for Minecraft's PrimaryLevelData: the world's own level data (name, clock, spawn, rules).
package net.minecraft.world.level.storage;

public class PrimaryLevelData extends LevelData implements WorldData {
    private final String levelName;

    public PrimaryLevelData(String levelName) { this.levelName = levelName; }

    @Override
    public String getLevelName() { return levelName; }

    @Override
    public LevelData overworldData() { return this; }
}
