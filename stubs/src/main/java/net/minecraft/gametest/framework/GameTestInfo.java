// Stand-in for Minecraft's GameTestInfo: one running game test — its place, tick count, scheduled checks, sequences and outcome.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

/**
 * Unlike the game's GameTestInfo, it neither places nor rotates a test structure and notifies no
 * listeners; the test area is just the origin and size given to the constructor.
 */
public class GameTestInfo {
    private record Scheduled(long at, Runnable task) {}

    private final String name;
    private final ServerLevel level;
    private final BlockPos origin;
    private final Vec3i size;
    private final int timeoutTicks;
    private final Consumer<GameTestHelper> function;
    private final List<Scheduled> scheduled = new ArrayList<>();
    private final List<Runnable> eachTick = new ArrayList<>();
    private final List<GameTestSequence> sequences = new ArrayList<>();
    /**
     * Counts this stub's own tick calls, where the game's version takes the level's game time
     * minus the tick the test started on.
     */
    private long tickCount;
    private boolean started, done;
    private Throwable error;

    public GameTestInfo(String name, ServerLevel level, BlockPos origin, Vec3i size, int timeoutTicks, Consumer<GameTestHelper> function) {
        this.name = name;
        this.level = level;
        this.origin = origin;
        this.size = size;
        this.timeoutTicks = timeoutTicks;
        this.function = function;
    }

    public String getTestName() { return name; }

    public ServerLevel getLevel() { return level; }

    public BlockPos getOrigin() { return origin; }

    public AABB getStructureBounds() {
        return new AABB(origin.getX(), origin.getY(), origin.getZ(), origin.getX() + size.getX(), origin.getY() + size.getY(), origin.getZ() + size.getZ());
    }

    public long getTick() { return tickCount; }

    public int getTimeoutTicks() { return timeoutTicks; }

    public boolean isDone() { return done; }

    public boolean hasSucceeded() { return done && error == null; }

    public Throwable getError() { return error; }

    /**
     * One tick, inside the server's: the first runs the test function (tick 0; what it throws fails the test), each
     * later one the due scheduled tasks, the per-tick tasks, then the sequences (or the timeout).
     */
    public void tick() {
        if (done) return;
        if (!started) {
            started = true;
            try {
                function.accept(new GameTestHelper(this));
            } catch (Throwable t) {
                fail(t);
            }
            return;
        }
        tickCount++;
        try {
            List<Scheduled> due = new ArrayList<>();
            for (Scheduled s : scheduled) if (s.at() <= tickCount) due.add(s);
            scheduled.removeAll(due);
            for (Scheduled s : due) {
                if (done) return;
                s.task().run();
            }
            for (Runnable r : List.copyOf(eachTick)) {
                if (done) return;
                r.run();
            }
            if (done) return;
            if (tickCount >= timeoutTicks) {
                for (GameTestSequence s : List.copyOf(sequences)) s.tickAndFailIfNotComplete();
                if (!done) fail(new GameTestTimeoutException("Didn't succeed or fail within " + timeoutTicks + " ticks"));
            } else {
                for (GameTestSequence s : List.copyOf(sequences)) s.tickAndContinue();
            }
        } catch (Throwable t) {
            fail(t);
        }
    }

    void runAtTickTime(long at, Runnable task) { scheduled.add(new Scheduled(at, task)); }

    void onEachTick(Runnable task) { eachTick.add(task); }

    GameTestSequence createSequence() {
        GameTestSequence s = new GameTestSequence(this);
        sequences.add(s);
        return s;
    }

    /** Passing clears the test area of every entity but players, as the game does. */
    public void succeed() {
        if (done) return;
        done = true;
        for (Entity e : level.getEntitiesOfClass(Entity.class, getStructureBounds().inflate(1.0), e -> !(e instanceof Player)))
            e.remove(Entity.RemovalReason.DISCARDED);
    }

    public void fail(Throwable t) {
        if (done) return;
        done = true;
        error = t;
    }
}
