// Stand-in for Minecraft's LevelData: the clock, spawn point and game rules a world's levels share.
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.GameRules;

/**
 * A plain class with its own fields here, whereas Minecraft's LevelData is an interface that
 * PrimaryLevelData implements.
 */
public class LevelData {
    private long gameTime;
    private long dayTime;
    private BlockPos spawnPos = new BlockPos(0, 64, 0);
    private float spawnAngle;
    private final GameRules gameRules = new GameRules();

    public long getGameTime() { return gameTime; }

    public void setGameTime(long time) { gameTime = time; }

    public long getDayTime() { return dayTime; }

    public void setDayTime(long time) { dayTime = time; }

    public BlockPos getSpawnPos() { return spawnPos; }

    public float getSpawnAngle() { return spawnAngle; }

    public void setSpawn(BlockPos pos, float angle) {
        spawnPos = pos.immutable();
        spawnAngle = angle;
    }

    public GameRules getGameRules() { return gameRules; }

    /** The clock and spawn as saved in level.dat's "Data". */
    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.putLong("Time", gameTime);
        t.putLong("DayTime", dayTime);
        t.putInt("SpawnX", spawnPos.getX());
        t.putInt("SpawnY", spawnPos.getY());
        t.putInt("SpawnZ", spawnPos.getZ());
        t.putFloat("SpawnAngle", spawnAngle);
        return t;
    }

    public void load(CompoundTag t) {
        gameTime = t.getLong("Time");
        dayTime = t.getLong("DayTime");
        if (t.contains("SpawnX")) setSpawn(new BlockPos(t.getInt("SpawnX"), t.getInt("SpawnY"), t.getInt("SpawnZ")), t.getFloat("SpawnAngle"));
    }
}
