// Stand-in for Minecraft's GameTestHelper: a game test's view of its area (positions relative to the structure's origin) and its timing.
package net.minecraft.gametest.framework;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Offers only a few of the game's helper methods; the game's GameTestHelper also has many others,
 * such as block and entity assertions.
 */
public class GameTestHelper {
    private final GameTestInfo testInfo;

    public GameTestHelper(GameTestInfo testInfo) { this.testInfo = testInfo; }

    public ServerLevel getLevel() { return testInfo.getLevel(); }

    public BlockPos absolutePos(BlockPos relative) { return testInfo.getOrigin().offset(relative); }

    public Vec3 absoluteVec(Vec3 relative) { return relative.add(Vec3.atLowerCornerOf(testInfo.getOrigin())); }

    public Vec3 relativeVec(Vec3 absolute) { return absolute.subtract(Vec3.atLowerCornerOf(testInfo.getOrigin())); }

    public AABB getBounds() { return testInfo.getStructureBounds(); }

    public void setBlock(BlockPos relative, Block block) { setBlock(relative, block.defaultBlockState()); }

    public void setBlock(BlockPos relative, BlockState state) { getLevel().setBlock(absolutePos(relative), state, Block.UPDATE_ALL); }

    public BlockState getBlockState(BlockPos relative) { return getLevel().getBlockState(absolutePos(relative)); }

    /** Spawns at the bottom centre of the relative block, kept from despawning. */
    public <E extends Entity> E spawn(EntityType<E> type, int x, int y, int z) {
        E entity = type.create(getLevel());
        if (entity == null) throw new NullPointerException("Failed to create entity " + type);
        if (entity instanceof Mob mob) mob.setPersistenceRequired();
        Vec3 at = absoluteVec(Vec3.atBottomCenterOf(new BlockPos(x, y, z)));
        entity.moveTo(at.x, at.y, at.z, entity.getYRot(), entity.getXRot());
        getLevel().addFreshEntity(entity);
        return entity;
    }

    public void runAtTickTime(long tick, Runnable task) { testInfo.runAtTickTime(tick, task); }

    public void runAfterDelay(long delay, Runnable task) { testInfo.runAtTickTime(testInfo.getTick() + delay, task); }

    public void onEachTick(Runnable task) { testInfo.onEachTick(task); }

    public GameTestSequence startSequence() { return testInfo.createSequence(); }

    public void succeed() { testInfo.succeed(); }

    /** Passes on the first tick the check runs without a failed assertion. */
    public void succeedWhen(Runnable check) { startSequence().thenWaitUntil(check).thenSucceed(); }

    public void fail(String message) { throw new GameTestAssertException(message); }

    public void assertTrue(boolean condition, String message) {
        if (!condition) throw new GameTestAssertException(message);
    }
}
